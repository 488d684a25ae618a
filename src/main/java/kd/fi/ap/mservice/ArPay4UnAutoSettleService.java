/*
 * Settle template for the ARPAYSETTLE relation, with receivables as the main side and payment
 * bills as the assist side; refund records with this relation are treated as receivables.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应收冲应付：非自动结算（人工结算会用）。
 */
public class ArPay4UnAutoSettleService extends AbstractApSettleService {

    public ArPay4UnAutoSettleService() {
        super(SettleSide.FIN_AR, SettleSide.PAY);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARPAYSETTLE.getValue();
    }

}
