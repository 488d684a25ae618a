// Stand-in for the AR app's arself service: settles red receivables against blue ones (settleByVO).
package kd.fi.ar.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.SettleSide;

public class ArSelfSettleService extends AbstractSettleTemplate {

    public ArSelfSettleService() {
        super(SettleSide.FIN_AR, SettleSide.FIN_AR);
    }

    @Override
    protected String getSettleRelation() {
        return "arself";
    }
}
