/*
 * Holds one row-level write-back amount, fixed in the constructor with no setters; the lock
 * write-back helpers match sourceId to a bill id and sourceEntryId to a row id.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

/**
 * An amount to write back to one source bill row.
 */
public class DisposerInfo {

    private Long sourceId;
    private Long sourceEntryId;
    private BigDecimal disposeAmt;

    public DisposerInfo(Long sourceId, Long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }
}
