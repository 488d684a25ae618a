/*
 * Manual aprecsettle settlement of payables as main against receivables as assist.
 */
package kd.fi.ap.mservice;

/**
 * 应付冲应收，手动结算。
 */
public class ApRecManualSettleService extends AbstractManualSettleService {

    public ApRecManualSettleService() {
        super("aprecsettle", "ap_finapbill", "ar_finarbill");
    }

}
