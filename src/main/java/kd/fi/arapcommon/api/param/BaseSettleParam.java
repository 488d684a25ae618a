/*
 * Holds the fields that settle calls share; AssignSettleParam extends it. assignSettle reads orgId
 * for the main side's settle parameter, passes settleType to settleByVO, and copies settleDate,
 * which stays null unless set, into the settle scheme.
 */
package kd.fi.arapcommon.api.param;

import java.util.Date;

/**
 * What every settle API call gives: the org, the settle type and optionally the settle date.
 */
public class BaseSettleParam {

    private Long orgId;
    private String settleType;
    private Date settleDate;

    public BaseSettleParam() {
    }

    public BaseSettleParam(Long orgId, String settleType) {
        this.orgId = orgId;
        this.settleType = settleType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }
}
