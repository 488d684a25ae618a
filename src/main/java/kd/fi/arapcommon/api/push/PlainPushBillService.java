package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

/**
 * A push to a target entity without a push service of its own (business payables, receivables); a receivable
 * pushed by rows also takes its header amounts and plan rows from them.
 */
public class PlainPushBillService extends AbstractPushBillService {

    private final String targetEntity;

    public PlainPushBillService(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    @Override
    protected String getTargetEntity() {
        return targetEntity;
    }

    /**
     * A receivable pushed by rows: its header amounts and plan rows follow the rows pushed, as a payable's do.
     */
    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // Only a receivable pushed by rows is changed. Whole-bill pushes and other targets keep
        // what the rules mapped.
        if (sourEntryEntity == null || !"ar_finarbill".equals(targetEntity)) {
            return;
        }
        for (DynamicObject bill : targetBills) {
            // The head follows the pushed rows: rows of 30 and 70 give recamount and
            // unsettleamount 100.
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                total = total.add(entry.getBigDecimal("e_recamount"));
            }
            bill.set("recamount", total);
            bill.set("unsettleamount", total);
        }
        // Plan rows are split after the head is set, over all target bills in one call.
        PlanSplitAndBuilder.splitAndBuild(targetBills.toArray(new DynamicObject[0]), "entry", "e_recamount");
    }

    @Override
    public String getServiceName() {
        // For example, "push_ar_finarbill". The name changes with the target entity.
        return "push_" + targetEntity;
    }
}
