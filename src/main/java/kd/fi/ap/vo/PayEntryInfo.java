/*
 * Pairs one payment row id with its refund amount; it is the element type of ApDisposeLockParam's
 * row list.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 付款单分录退款金额。
 */
public class PayEntryInfo {

    private Long entryId;
    private BigDecimal entryRefundAmt;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }

}
