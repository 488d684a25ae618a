/*
 * Mutable holder for one core bill's totals. coreBillAmt, preparePayAmt, sumAmt and sumPrePayAmt
 * start at zero so they can be accumulated without null checks, while the ids, coreBillType and
 * currency start null and both flags start false. Each object holds one org, one supplier and one
 * currency, so the same core bill under different ones needs separate objects.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * Amounts of one core bill (order or contract) per org, supplier and currency, for the over-payment check.
 */
public class CoreBillInfo {

    private Long coreBillId;
    private String coreBillType;
    private boolean allowOverPay;
    private Long orgId;
    private Long supplierId;
    private Long currencyId;
    /**
     * Starts at zero rather than null, so an unset bill reads as a zero amount.
     */
    private BigDecimal coreBillAmt = BigDecimal.ZERO;
    private BigDecimal preparePayAmt = BigDecimal.ZERO;
    /**
     * sumAmt and sumPrePayAmt are kept apart from coreBillAmt and preparePayAmt; the class never
     * derives one from another, so whatever fills it must keep them consistent.
     */
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private BigDecimal sumPrePayAmt = BigDecimal.ZERO;
    private boolean diffCurrency;

    public CoreBillInfo() {
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public boolean isAllowOverPay() {
        return allowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        this.allowOverPay = allowOverPay;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getPreparePayAmt() {
        return preparePayAmt;
    }

    public void setPreparePayAmt(BigDecimal preparePayAmt) {
        this.preparePayAmt = preparePayAmt;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumPrePayAmt() {
        return sumPrePayAmt;
    }

    public void setSumPrePayAmt(BigDecimal sumPrePayAmt) {
        this.sumPrePayAmt = sumPrePayAmt;
    }

    public void setDiffCurrency(boolean diffCurrency) {
        this.diffCurrency = diffCurrency;
    }
}
