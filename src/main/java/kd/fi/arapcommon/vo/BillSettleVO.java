/*
 * Mutable row carrier. The amounts start at zero and exchangeRate at one, so arithmetic on a
 * freshly built row never meets null, while ids, texts and org or partner fields start null.
 * Refund and renote matching narrows unsettleAmt to one pair's amount around settleByVO and then
 * restores it, and adds ids to the live sourceBillIds set.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * One settle-able row of a bill. unsettleAmt is the row's open amount (its sign is the row's),
 * settleAmt what this settlement takes from it, payableAmt the row's total. sourceBillIds are the
 * bills it was converted from.
 */
public class BillSettleVO {

    private Long billId;
    private String billNo;
    private Long entryId;
    private String billEntity;
    private String settleEntry;
    private Long orgId;
    private String asstActType;
    private Long asstActId;
    private Long currencyId;
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private BigDecimal payableAmt = BigDecimal.ZERO;
    /**
     * During refund matching this briefly holds only the pair's amount, signed like the open
     * amount. Afterwards it is rebuilt as the old open amount minus that amount plus whatever
     * settleByVO left. For example, with open -100 and a pair of 40 it is set to -40, settled down
     * to 0, and restored to -60.
     */
    private BigDecimal unsettleAmt = BigDecimal.ZERO;
    private BigDecimal settleAmt = BigDecimal.ZERO;
    private BigDecimal localSettleAmt = BigDecimal.ZERO;
    private Long coreBillId;
    private Long coreBillEntryId;
    /**
     * Created once per object and never replaced; refund matching adds the main row's bill id to
     * the assistant row's set.
     */
    private Set<Long> sourceBillIds = new HashSet<>();

    public BillSettleVO() {
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(String settleEntry) {
        this.settleEntry = settleEntry;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public Long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(Long asstActId) {
        this.asstActId = asstActId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public BigDecimal getUnsettleAmt() {
        return unsettleAmt;
    }

    public void setUnsettleAmt(BigDecimal unsettleAmt) {
        this.unsettleAmt = unsettleAmt;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getLocalSettleAmt() {
        return localSettleAmt;
    }

    public void setLocalSettleAmt(BigDecimal localSettleAmt) {
        this.localSettleAmt = localSettleAmt;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    /**
     * Returns the set itself, not a copy, so callers add ids through it; there is no setter.
     */
    public Set<Long> getSourceBillIds() {
        return sourceBillIds;
    }
}
