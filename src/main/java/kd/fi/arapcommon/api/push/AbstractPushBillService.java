package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;

/**
 * Pushes source bills (or given source rows) to the target entity by conversion rule, resets the
 * target's amounts, saves the new bills and returns their ids.
 */
public abstract class AbstractPushBillService {

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new UnsupportedOperationException();
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new UnsupportedOperationException();
    }

    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        throw new UnsupportedOperationException();
    }

    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        throw new UnsupportedOperationException();
    }

    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        throw new UnsupportedOperationException();
    }

    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        throw new UnsupportedOperationException();
    }

    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        throw new UnsupportedOperationException();
    }

    protected abstract String getTargetEntity();

    protected String getTargetEntryEntity() {
        throw new UnsupportedOperationException();
    }

    protected String getTargetSourIdKey() {
        throw new UnsupportedOperationException();
    }

    public abstract String getServiceName();
}
