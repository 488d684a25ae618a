/*
 * Feeds AbstractPushBillService. sourBillId collects the bills to push, and tarFieldValueMap is
 * keyed by field name: each value goes on a matching target row that has the field, and otherwise
 * on the target bill. All fields are null until set.
 */
package kd.fi.arapcommon.api.param;

import java.util.List;
import java.util.Map;

/**
 * One source bill (or source row) to push, with the values to put on the target.
 */
public class AssignBillPushParam {

    private Long sourBillId;
    /**
     * Must be set for a row push. When it is null, the values apply to every target row pushed
     * from sourBillId.
     */
    private Long sourEntryId;
    private Map<String, Object> tarFieldValueMap;
    private List<Map<String, Object>> tarInvEntrys;

    public AssignBillPushParam() {
    }

    public Long getSourBillId() {
        return sourBillId;
    }

    public void setSourBillId(Long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public Long getSourEntryId() {
        return sourEntryId;
    }

    public void setSourEntryId(Long sourEntryId) {
        this.sourEntryId = sourEntryId;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }
}
