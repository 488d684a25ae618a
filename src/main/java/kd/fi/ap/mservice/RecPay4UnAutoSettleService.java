/*
 * Settle template under recpaysettle, with receipts as the main side and payment bills as the
 * assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 收款冲付款：非自动结算（人工结算会用）。
 */
public class RecPay4UnAutoSettleService extends AbstractApSettleService {

    public RecPay4UnAutoSettleService() {
        super(SettleSide.REC, SettleSide.PAY);
    }

    @Override
    protected String getSettleRelation() {
        return "recpaysettle";
    }

}
