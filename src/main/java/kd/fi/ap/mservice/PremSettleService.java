/*
 * Settle template under the transwar relation, with payables as both the main and the assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 质保金结算。
 */
public class PremSettleService extends AbstractApSettleService {

    public PremSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return "transwar";
    }

}
