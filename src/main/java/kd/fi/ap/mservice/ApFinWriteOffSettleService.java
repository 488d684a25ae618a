/*
 * Settle template with payables on both sides under the apwriteoff relation, given as a literal
 * string.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付冲财务应付。
 */
public class ApFinWriteOffSettleService extends AbstractApSettleService {

    public ApFinWriteOffSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return "apwriteoff";
    }

}
