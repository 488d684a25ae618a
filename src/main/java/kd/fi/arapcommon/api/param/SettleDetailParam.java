package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One bill row to settle and the amount to settle on it. A row given with assignAmt false
 * settles its whole open amount. The match field values let a match service pair main and
 * assistant rows.
 */
public class SettleDetailParam {

    /**
     * Primitive ids, so a detail built with the no-argument constructor points at id 0 until set.
     */
    private long billId;
    private long entryId;
    /**
     * Used only when assignAmt is true. Otherwise the row's whole open amount settles.
     */
    private BigDecimal settleAmt;
    private boolean assignAmt;
    /**
     * Setting the same field again overwrites its value. An unknown field reads back null.
     */
    private Map<String, Object> matchFieldValues = new HashMap<>(4);

    public SettleDetailParam() {
    }

    public SettleDetailParam(long billId, long entryId, BigDecimal settleAmt, boolean assignAmt) {
        this.billId = billId;
        this.entryId = entryId;
        this.settleAmt = settleAmt;
        this.assignAmt = assignAmt;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public boolean isAssignAmt() {
        return assignAmt;
    }

    public void setAssignAmt(boolean assignAmt) {
        this.assignAmt = assignAmt;
    }

    public Object getMatchFieldValue(String field) {
        return matchFieldValues.get(field);
    }

    public void setMatchFieldValue(String field, Object value) {
        matchFieldValues.put(field, value);
    }
}
