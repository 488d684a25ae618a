/*
 * Settle template under liqsettle, with payables as the main side and clearing bills as the assist
 * side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 清算单结算。
 */
public class LiquidationSettleService extends AbstractApSettleService {

    public LiquidationSettleService() {
        super(SettleSide.FIN_AP, SettleSide.CLEARING);
    }

    @Override
    protected String getSettleRelation() {
        return "liqsettle";
    }

}
