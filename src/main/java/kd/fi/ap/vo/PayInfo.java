/*
 * Describes one payment row by bill id and row id, with a refund amount and an amount still to
 * settle. ApPaySettleParam and PayRecSettleParam both use this type, so a caller may fill only the
 * amount its operation uses; unset fields stay null.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 付款单分录信息：待结算金额或退款金额。
 */
public class PayInfo {

    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;
    private BigDecimal entryNeedAmt;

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

    public BigDecimal getEntryNeedAmt() {
        return entryNeedAmt;
    }

    public void setEntryNeedAmt(BigDecimal entryNeedAmt) {
        this.entryNeedAmt = entryNeedAmt;
    }

}
