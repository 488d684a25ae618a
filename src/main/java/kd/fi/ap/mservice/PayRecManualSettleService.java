package kd.fi.ap.mservice;

/**
 * 付款冲收款，手动结算。
 */
public class PayRecManualSettleService extends AbstractManualSettleService {

    public PayRecManualSettleService() {
        super("payrecsettle", "cas_paybill", "cas_recbill");
    }

}
