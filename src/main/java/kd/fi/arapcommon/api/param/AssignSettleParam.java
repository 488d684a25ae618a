/*
 * Adds to the base settle inputs the rows of each side and the switches that steer
 * AbstractSettleService.assignSettle. Both detail lists start empty, so billIds gets an empty set
 * rather than a null list unless a setter passes null.
 */
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

/**
 * Settles the given rows of the main side against the given rows of the assistant side.
 */
public class AssignSettleParam extends BaseSettleParam {

    private String detailType;
    private boolean refundAndRenote;
    /**
     * When set, assignSettle creates this class by name, casts it to
     * RefundAndRenoteSettleMatchService and skips the per-side row trimming. When null, rows are
     * trimmed and settled directly by the template.
     */
    private String matchServiceClass;
    private boolean refundByBotp;
    private List<SettleDetailParam> mainDetailParamList = new ArrayList<>();
    private List<SettleDetailParam> asstDetailParamList = new ArrayList<>();

    public AssignSettleParam() {
    }

    /**
     * Passes the org and settle type up to BaseSettleParam and keeps detailType here.
     */
    public AssignSettleParam(Long orgId, String settleType, String detailType) {
        super(orgId, settleType);
        this.detailType = detailType;
    }

    public void setRefundAndRenote(boolean refundAndRenote) {
        this.refundAndRenote = refundAndRenote;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }

    public boolean isRefundByBotp() {
        return refundByBotp;
    }

    public void setRefundByBotp(boolean refundByBotp) {
        this.refundByBotp = refundByBotp;
    }

    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    public void setMainDetailParamList(List<SettleDetailParam> mainDetailParamList) {
        this.mainDetailParamList = mainDetailParamList;
    }

    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    public void setAsstDetailParamList(List<SettleDetailParam> asstDetailParamList) {
        this.asstDetailParamList = asstDetailParamList;
    }
}
