/*
 * Settle template for APSELF with payables on both sides; ApAdjustSettleService declares the
 * identical relation and sides.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 应付自结算：红蓝应付互相结算。
 */
public class ApSelfSettleService extends AbstractApSettleService {

    public ApSelfSettleService() {
        super(SettleSide.FIN_AP, SettleSide.FIN_AP);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

}
