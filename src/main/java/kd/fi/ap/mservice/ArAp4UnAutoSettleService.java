/*
 * Settle template under arapsettle, with receivables as the main side and payables as the assist
 * side, the reverse of aprecsettle.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应收应付：非自动结算（人工结算会用）。
 */
public class ArAp4UnAutoSettleService extends AbstractApSettleService {

    public ArAp4UnAutoSettleService() {
        super(SettleSide.FIN_AR, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return "arapsettle";
    }

}
