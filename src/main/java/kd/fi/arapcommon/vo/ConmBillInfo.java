/*
 * Mutable holder for one contract's figures. The amounts start at zero so sums can be added
 * without null checks, the ids and currency start null, and allowOverPay stays false until set.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Prepayment figures of one purchase contract, for the over-payment check.
 */
public class ConmBillInfo {

    private Long conmBillId;
    private boolean allowOverPay;
    private Long orgId;
    private Long supplierId;
    private Long currencyId;
    private BigDecimal conmBillAmt = BigDecimal.ZERO;
    private BigDecimal conmBillSumAmt = BigDecimal.ZERO;
    /**
     * Created once and exposed only through its getter, which hands out the live set; callers add
     * order ids through it, and a duplicate id is kept once.
     */
    private Set<Long> orderBillIds = new HashSet<>();

    public ConmBillInfo() {
    }

    public void setConmBillId(Long conmBillId) {
        this.conmBillId = conmBillId;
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

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public BigDecimal getConmBillSumAmt() {
        return conmBillSumAmt;
    }

    public void setConmBillSumAmt(BigDecimal conmBillSumAmt) {
        this.conmBillSumAmt = conmBillSumAmt;
    }

    /**
     * Returns the set itself rather than a copy, so a caller's changes show up in this object;
     * there is no setter to replace it.
     */
    public Set<Long> getOrderBillIds() {
        return orderBillIds;
    }
}
