/*
 * Settle template under apreceivesettle, a relation name distinct from the aprecsettle used by
 * manual settlement.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付冲应收：自动结算。
 */
public class ApRecSettleService extends AbstractApSettleService {

    public ApRecSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AR);
    }

    @Override
    protected String getSettleRelation() {
        return "apreceivesettle";
    }

}
