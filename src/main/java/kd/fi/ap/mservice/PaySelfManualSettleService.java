/*
 * Manual PAYSELF settlement with payment bills on both sides, using entity cas_paybill for main
 * and assist.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 付款自结算，手动结算：蓝字付款单（主）冲红字付款单（辅）。
 */
public class PaySelfManualSettleService extends AbstractManualSettleService {

    public PaySelfManualSettleService() {
        super(SettleRelationEnum.PAYSELF.getValue(), "cas_paybill", "cas_paybill");
    }

}
