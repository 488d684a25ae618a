/*
 * Manual APPAYSETTLE settlement with payables as the main side and payment bills as the assist
 * side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付付款，手动结算。
 */
public class ApPayManualSettleService extends AbstractManualSettleService {

    public ApPayManualSettleService() {
        super(SettleRelationEnum.APPAYSETTLE.getValue(), "ap_finapbill", "cas_paybill");
    }

}
