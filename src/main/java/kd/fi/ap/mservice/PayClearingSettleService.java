/*
 * Settle template under payclearing, with payment bills as the main side and clearing bills as the
 * assist side.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * 付款冲财务付款。
 */
public class PayClearingSettleService extends AbstractApSettleService {

    public PayClearingSettleService() {
        super(SettleSide.PAY, SettleSide.CLEARING);
    }

    @Override
    protected String getSettleRelation() {
        return "payclearing";
    }

}
