/*
 * Settle template for PAYSELF with payment bills on both sides; FinPaySettleServiceImpl uses the
 * same entities for any unlisted relation.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 付款自结算：红蓝付款单互相结算。
 */
public class PaySelfSettleService extends AbstractApSettleService {

    public PaySelfSettleService() {
        super(SettleSide.PAY, SettleSide.PAY);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }

}
