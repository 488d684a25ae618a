/*
 * Manual PAYRECSETTLE settlement with payment bills as the main side and receipt bills as the
 * assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 付款冲收款，手动结算。
 */
public class PayRecManualSettleService extends AbstractManualSettleService {

    public PayRecManualSettleService() {
        super(SettleRelationEnum.PAYRECSETTLE.getValue(), "cas_paybill", "cas_recbill");
    }

}
