package kd.fi.arapcommon.service.plan.split;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the payment-plan rows of payables from their detail rows.
 */
public class PlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject[] bills) {
        throw new UnsupportedOperationException();
    }
}
