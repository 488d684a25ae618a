/*
 * Settles payables against payables under the APSELF relation, with the same relation and sides as
 * ApSelfSettleService.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付调整单与其源应付单的自结算。
 */
public class ApAdjustSettleService extends AbstractApSettleService {

    public ApAdjustSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

}
