package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.SettleSide;

/**
 * Base of the payable app's settle templates: each subclass names its settle relation and the kinds
 * of bill of its two sides.
 */
public abstract class AbstractApSettleService extends AbstractSettleTemplate {

    /**
     * Payables against receivables (ApArSettleService names no sides).
     */
    protected AbstractApSettleService() {
        this(SettleSide.FIN_AP, SettleSide.FIN_AR);
    }

    /**
     * Sides are fixed here, main side first. Swapping them changes which bills settle as main.
     */
    protected AbstractApSettleService(SettleSide mainSide, SettleSide asstSide) {
        super(mainSide, asstSide);
    }
}
