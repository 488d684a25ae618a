/*
 * Settle template under the apverify relation, with payables as both the main and the assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付核销。
 */
public class ApVerifyService extends AbstractApSettleService {

    public ApVerifyService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return "apverify";
    }

}
