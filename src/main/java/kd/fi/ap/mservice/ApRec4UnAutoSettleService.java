/*
 * Settle template under aprecsettle, with payables as the main side and receivables as the assist
 * side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付冲应收：非自动结算（人工结算会用）。
 */
public class ApRec4UnAutoSettleService extends AbstractApSettleService {

    public ApRec4UnAutoSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AR);
    }

    @Override
    protected String getSettleRelation() {
        return "aprecsettle";
    }

}
