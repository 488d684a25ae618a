package kd.fi.ap.mservice;

/**
 * 应付付款，手动结算。
 */
public class ApPayManualSettleService extends AbstractManualSettleService {

    public ApPayManualSettleService() {
        super("appaysettle", "ap_finapbill", "cas_paybill");
    }

}
