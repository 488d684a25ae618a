package kd.fi.ap.mservice;

/**
 * 应付自结算，手动结算：蓝字应付（主）冲红字应付（辅）。
 */
public class ApSelfManualSettleService extends AbstractManualSettleService {

    public ApSelfManualSettleService() {
        super("apself", "ap_finapbill", "ap_finapbill");
    }

}
