/*
 * Settle template for the APPAYSETTLE relation, with payables as the main side and payment bills
 * as the assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付付款结算。
 */
public class ApPaySettleService extends AbstractApSettleService {

    public ApPaySettleService() {
        super(SettleSide.FIN_AP, SettleSide.PAY);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }

}
