/*
 * Settle template under the paytrans relation, with payables serving as both the main and the
 * assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 转付结算。
 */
public class TranspaySettleService extends AbstractApSettleService {

    public TranspaySettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return "paytrans";
    }

}
