/*
 * Identifies one source row to validate by its type, bill id and row id, and carries the refund
 * amount on that row. The ids are boxed Longs and the amount is a BigDecimal, so each is null
 * until set, and callers must check them before unboxing or computing.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 退款金额校验入参：来源单据分录及退款金额。
 */
public class DisposeValidateParam {

    private String sourceType;
    private Long sourceId;
    private Long sourceEntryId;
    private BigDecimal entryRefundAmt;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }

}
