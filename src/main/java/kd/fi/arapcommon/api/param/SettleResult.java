package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the settle records a settle API call saved.
 */
public class SettleResult {

    /**
     * Starts empty, so a call that saves nothing returns an empty list, not null.
     */
    private List<Object> settleRecordPKs = new ArrayList<>();

    public SettleResult() {
    }

    public List<Object> getSettleRecordPKs() {
        return settleRecordPKs;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setSettleRecordPKs(List<Object> settleRecordPKs) {
        this.settleRecordPKs = settleRecordPKs;
    }
}
