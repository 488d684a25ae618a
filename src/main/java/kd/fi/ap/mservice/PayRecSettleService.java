/*
 * Settle template for PAYRECSETTLE, payments against receipts;
 * CancelRefundAndRenoteValidateService queries settle records of this relation.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 付款冲收款结算。
 */
public class PayRecSettleService extends AbstractApSettleService {

    public PayRecSettleService() {
        super(SettleSide.PAY, SettleSide.REC);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYRECSETTLE.getValue();
    }

}
