/*
 * Turns pushed target bills into saved bills with recomputed amounts. For each target row, the
 * caller's field values are applied first; the row is then fed to PriceLocalCalculator, and the
 * results are written back and summed into header totals. After every bill is recomputed, the
 * afterPush hook runs, and then all bills are saved together. Subclasses give the target entity
 * and service name and may override the source-id key, the calculator inputs and the amount
 * writes.
 */
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Pushes source bills (or given source rows) to the target entity by conversion rule, resets the
 * target's amounts, saves the new bills and returns their ids.
 */
public abstract class AbstractPushBillService {

    /**
     * Whole-bill push: checkParam skips the row-id rule, and push gets a null row entity, so no
     * row ids are collected and each parameter's values go to every row pushed from its bill.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, null, paramList, false);
        return push(sourEntity, null, paramList, ruleId);
    }

    /**
     * Row push: each parameter must carry a source row id, and setFieldValues then applies its
     * values only to the target row pushed from that source row.
     */
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        return push(sourEntity, sourEntryEntity, paramList, ruleId);
    }

    /**
     * When a check fails, this throws KDBizException with a localized message before anything is
     * pushed; subclasses may override it.
     */
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        if (StringUtils.isEmpty(sourEntity) || paramList == null || paramList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("下推的源单标识和参数不能为空。", "AbstractPushBillService_0", "fi-ap-mservice"));
        }
        if (assignEntry && StringUtils.isEmpty(sourEntryEntity)) {
            throw new KDBizException(ResManager.loadKDString("按分录下推时源单分录标识不能为空。", "AbstractPushBillService_1", "fi-ap-mservice"));
        }
        for (AssignBillPushParam param : paramList) {
            // This reads as "bill id null, or (row push and row id null)", because && binds
            // tighter than ||.
            if (param.getSourBillId() == null || assignEntry && param.getSourEntryId() == null) {
                throw new KDBizException(ResManager.loadKDString("下推参数中的源单ID或源单分录ID不能为空。", "AbstractPushBillService_2", "fi-ap-mservice"));
            }
        }
    }

    private List<Object> push(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // Linked sets drop duplicates and keep first-seen order: params for bill 1 row 10, bill 1
        // row 11 and bill 2 row 20 give bill ids {1, 2} and row ids {10, 11, 20}.
        Set<Long> billIds = new LinkedHashSet<>();
        // Null, not empty, marks a whole-bill push here.
        Set<Long> rowIds = sourEntryEntity == null ? null : new LinkedHashSet<>();
        for (AssignBillPushParam param : paramList) {
            billIds.add(param.getSourBillId());
            if (rowIds != null) {
                rowIds.add(param.getSourEntryId());
            }
        }
        List<DynamicObject> targetBills = BotpService.push(ruleId, sourEntity, getTargetEntity(), billIds, rowIds);
        // If the rule produces no target bills, this is an error whose message names the bill id
        // set, so callers never get an empty id list.
        if (targetBills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可下推的源单：%s", "AbstractPushBillService_3", "fi-ap-mservice", billIds));
        }
        List<Object> ids = new ArrayList<>(targetBills.size());
        for (DynamicObject targetBill : targetBills) {
            // A fresh accumulator per bill starts at zero, so totals never carry over between
            // bills.
            BillHeadAmtParam head = new BillHeadAmtParam();
            for (DynamicObject entry : targetBill.getDynamicObjectCollection(getTargetEntryEntity())) {
                // Field values go in before the calculator is built, so a price, tax rate or
                // quantity the caller gives is used in the recalculation; swapping these steps
                // would compute from the rule's values.
                setFieldValues(targetBill, entry, paramList);
                PriceLocalCalculator calculator = new PriceLocalCalculator(genCalculatorParam(targetBill, entry));
                resetEntryAmtField(calculator, entry, paramList);
                // Header totals are the sums of the row results: rows with amounts 100 and 50 give
                // a header amount of 150.
                head.setAmount(head.getAmount().add(calculator.getAmount()));
                head.setTax(head.getTax().add(calculator.getTax()));
                head.setPriceTaxTotal(head.getPriceTaxTotal().add(calculator.getPricetaxtotal()));
                head.setPriceTaxTotalLocal(head.getPriceTaxTotalLocal().add(calculator.getPricetaxtotallocal()));
                head.setAdjustAmt(head.getAdjustAmt().add(calculator.getAdjustamt()));
                head.setAdjustAmtLocal(head.getAdjustAmtLocal().add(calculator.getAdjustamtlocal()));
            }
            // Overwrites the header amounts that the rule mapped with these sums.
            resetHeadAmtField(targetBill, head);
            // Ids are collected in targetBills order, before the hook runs and before the save.
            ids.add(targetBill.getPkValue());
        }
        // The hook sees fully recomputed bills, and whatever it changes is saved in the next step.
        afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        // One save call covers every target bill, after all of them are processed.
        SaveServiceHelper.save(targetBills.toArray(new DynamicObject[0]));
        return ids;
    }

    /**
     * The target values of the parameter whose source bill (and row) the target row came from: on the row
     * when it has the field, else on the bill.
     */
    private void setFieldValues(DynamicObject targetBill, DynamicObject entry, List<AssignBillPushParam> paramList) {
        for (AssignBillPushParam param : paramList) {
            // A parameter is skipped when it has no value map, when the row came from another
            // source bill, or when it names a source row this target row was not pushed from. A
            // parameter without a row id matches every row from its bill.
            if (param.getTarFieldValueMap() == null || entry.getLong(getTargetSourIdKey()) != param.getSourBillId()
                    || param.getSourEntryId() != null && entry.getLong("e_sourcebillentryid") != param.getSourEntryId()) {
                continue;
            }
            for (Map.Entry<String, Object> fieldValue : param.getTarFieldValueMap().entrySet()) {
                (entry.containsProperty(fieldValue.getKey()) ? entry : targetBill).set(fieldValue.getKey(), fieldValue.getValue());
            }
        }
    }

    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        CalculatorParam param = new CalculatorParam();
        // A bill without an isincludetax field counts as excluding tax.
        param.setIncludeTax(targetBill.containsProperty("isincludetax") && targetBill.getBoolean("isincludetax"));
        // Fields the target lacks read as ZERO, and this includes exchangerate on the bill.
        param.setQuantity(amt(targetBillEntry, "quantity"));
        param.setPrice(amt(targetBillEntry, "e_unitprice"));
        param.setPriceTax(amt(targetBillEntry, "e_taxunitprice"));
        param.setTaxRate(amt(targetBillEntry, "e_taxrate"));
        // adjustAmt keeps its default of ZERO.
        param.setExchangeRate(amt(targetBill, "exchangerate"));
        return param;
    }

    /**
     * Each write is skipped where the row lacks that field.
     */
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        setAmt(targetBillEntry, "e_amount", localCalculator.getAmount());
        setAmt(targetBillEntry, "e_tax", localCalculator.getTax());
        setAmt(targetBillEntry, "e_pricetaxtotal", localCalculator.getPricetaxtotal());
        // the rules map the open amounts from the price-tax totals; the local ones follow the local totals
        setAmt(targetBillEntry, "unsettlelocalamt", localCalculator.getPricetaxtotallocal());
    }

    /**
     * Writes the header sums; fields the bill lacks are skipped, and the local price-tax total
     * goes to unsettlelocalamount.
     */
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        setAmt(targetBill, "amount", billHeadAmtParam.getAmount());
        setAmt(targetBill, "tax", billHeadAmtParam.getTax());
        setAmt(targetBill, "pricetaxtotal", billHeadAmtParam.getPriceTaxTotal());
        setAmt(targetBill, "unsettlelocalamount", billHeadAmtParam.getPriceTaxTotalLocal());
    }

    /**
     * Hook for the target's own fields, run on the pushed bills before they are saved.
     */
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
    }

    /**
     * The target entity key, used for the conversion and for finding the row entry.
     */
    protected abstract String getTargetEntity();

    /**
     * The target's row entry: its first entry.
     */
    protected String getTargetEntryEntity() {
        // Scans the target's metadata properties in order and returns the first entry property; it
        // returns null when the entity has none.
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(getTargetEntity()).getProperties()) {
            if (property instanceof EntryProp) {
                return property.getName();
            }
        }
        return null;
    }

    /**
     * The row field holding the source bill id, compared in setFieldValues; the source row id
     * field there, e_sourcebillentryid, is fixed and cannot be overridden.
     */
    protected String getTargetSourIdKey() {
        return "e_sourcebillid";
    }

    public abstract String getServiceName();

    /**
     * Absent fields read as ZERO, so one service can serve targets with different field sets.
     */
    private static BigDecimal amt(DynamicObject obj, String field) {
        return obj.containsProperty(field) ? obj.getBigDecimal(field) : BigDecimal.ZERO;
    }

    /**
     * Absent fields are skipped silently, so the push does not fail on them.
     */
    private static void setAmt(DynamicObject obj, String field, BigDecimal value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }
}
