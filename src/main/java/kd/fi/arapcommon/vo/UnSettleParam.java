package kd.fi.arapcommon.vo;

/**
 * How settle records are undone: unSettleByReturn for a refund or re-ticket, redSettleRecord when
 * the records are reversed by red copies instead of deleted.
 */
public class UnSettleParam {

    /**
     * Both flags default to false, so an untouched param neither marks a return nor asks for red
     * reversal.
     */
    private boolean unSettleByReturn;
    private boolean redSettleRecord;

    public UnSettleParam() {
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public boolean isRedSettleRecord() {
        return redSettleRecord;
    }

    public void setRedSettleRecord(boolean redSettleRecord) {
        this.redSettleRecord = redSettleRecord;
    }
}
