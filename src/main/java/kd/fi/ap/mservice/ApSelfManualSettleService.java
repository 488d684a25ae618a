/*
 * Manual APSELF settlement with payables on both sides; FinPaySettleServiceImpl maps apself the
 * same way.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付自结算，手动结算：蓝字应付（主）冲红字应付（辅）。
 */
public class ApSelfManualSettleService extends AbstractManualSettleService {

    public ApSelfManualSettleService() {
        super(SettleRelationEnum.APSELF.getValue(), "ap_finapbill", "ap_finapbill");
    }

}
