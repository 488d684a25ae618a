/*
 * Names one payment row by bill id and row id and gives the refund amount on it. It is the row
 * type of both RefundAndRenoteParam and CancelRefundAndRenoteParam.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 付款单分录退款/退票金额。
 */
public class PayRefundEntryInfo {

    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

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
