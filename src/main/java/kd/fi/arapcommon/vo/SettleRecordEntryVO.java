/*
 * Mutable holder for one assistant row of a settle record. It points at the settled row through
 * billId, billNo, billEntryId, billEntity and settleEntry, and carries that row's currency, rate
 * and amounts. Amounts start at zero and exchangeRate at one, so sums and conversions over entries
 * need no null checks; the ids start null and hadWrittenOff starts false.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * The assistant side of a settle record (an ap_settlerecord entry row): the row settled and the amount.
 */
public class SettleRecordEntryVO {

    /**
     * The record entry's own id, distinct from billId and billEntryId, which name the bill row it
     * settled.
     */
    private Long id;
    private Long billId;
    private String billNo;
    private Long billEntryId;
    private String billEntity;
    private String settleEntry;
    private Long currencyId;
    /**
     * Starts at one, so an entry with no rate set converts amounts unchanged.
     */
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private BigDecimal payableAmt = BigDecimal.ZERO;
    /**
     * This entry's own share; the header's totalSettleAmt in SettleRecordVO sits beside the
     * entries, and nothing here keeps the two in step.
     */
    private BigDecimal settleAmt = BigDecimal.ZERO;
    private BigDecimal localSettleAmt = BigDecimal.ZERO;
    /**
     * Starts at zero like the other amounts, so it can be summed before it is set.
     */
    private BigDecimal swappl = BigDecimal.ZERO;
    private boolean hadWrittenOff;

    public SettleRecordEntryVO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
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

    public BigDecimal getSwappl() {
        return swappl;
    }

    public void setSwappl(BigDecimal swappl) {
        this.swappl = swappl;
    }

    public boolean isHadWrittenOff() {
        return hadWrittenOff;
    }

    public void setHadWrittenOff(boolean hadWrittenOff) {
        this.hadWrittenOff = hadWrittenOff;
    }
}
