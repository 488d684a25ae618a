/*
 * Turns pushed source rows into "ap_finapbill" bills, filling each entry's and the head's
 * adjustment, unverified, uninvoiced and unsettled amounts from the calculated price-tax results.
 * After the base push, afterPush runs a fixed sequence. It marks all amounts as invoiced when the
 * source is "ap_invoice" and recomputes quantities when any push parameter sets a target
 * "quantity". It then rebuilds plan entries and appends invoice rows fetched from the invoice
 * cloud for serial numbers tagged "invcloud". Every field key comes from the shared
 * finApBillModel.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;
import kd.bos.script.annotations.KSObject;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.StringUtils;

@KSObject
public class PushFinApBillServiceImpl extends AbstractPushBillService {
    /**
     * Holds the field keys used by every override and helper below, so renaming a key there
     * changes all of them at once.
     */
    protected FinApBillModel finApBillModel = new FinApBillModel();


    /**
     * Feeds the entry's current adjustment amount into the calculator alongside whatever the base
     * method prepares, so the recalculation that follows takes adjustments into account.
     */
    @Override
    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        CalculatorParam calculatorParam = super.genCalculatorParam(targetBill, targetBillEntry);
        calculatorParam.setAdjustAmt(targetBillEntry.getBigDecimal(finApBillModel.E_ADJUSTAMOUNT));
        return calculatorParam;
    }

    /**
     * 重置分录行未开票/未核销金额/ 调整金额
     *
     * @param localCalculator
     * @param targetBillEntry
     */
    @Override
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        // Runs the base reset first, then overwrites the open-balance fields so a freshly pushed
        // entry counts nothing as verified, invoiced, locked or settled. For example, amount 100
        // and price-tax total 113 give unverified 100, while uninvoiced, unlocked and unsettled
        // all become 113.
        super.resetEntryAmtField(localCalculator, targetBillEntry, paramList);
        targetBillEntry.set(finApBillModel.E_ADJUSTAMOUNT, localCalculator.getAdjustamt());
        targetBillEntry.set(finApBillModel.E_ADJUSTLOCALAMT, localCalculator.getAdjustamtlocal());
        targetBillEntry.set(finApBillModel.E_UNVERIFYAMT, localCalculator.getAmount());
        targetBillEntry.set(finApBillModel.E_UNINVOICEDAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNLOCKAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLEAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLELOCALAMT, localCalculator.getPricetaxtotallocal());
    }

    /**
     * 重置头金额字段
     *
     * @param targetBill
     * @param billHeadAmtParam
     */
    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        // Mirrors the entry reset at head level with the aggregated totals, but it sets no
        // unlocked amount on the head.
        super.resetHeadAmtField(targetBill, billHeadAmtParam);
        targetBill.set(finApBillModel.HEAD_ADJUSTAMOUNT, billHeadAmtParam.getAdjustAmt());
        targetBill.set(finApBillModel.HEAD_ADJUSTLOCALAMT, billHeadAmtParam.getAdjustAmtLocal());
        targetBill.set(finApBillModel.HEAD_UNVERIFYAMOUNT, billHeadAmtParam.getAmount());
        targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLEAMOUNT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLELOCALAMT, billHeadAmtParam.getPriceTaxTotalLocal());
    }

    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // The base push must finish first so the target bills and entries exist before the steps
        // below adjust them.
        super.afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        //来源为发票时，金额全部记为已开票
        if ("ap_invoice".equals(sourEntity)) {
            reSetEntryInvoicedAmt(targetBills);
        }
        //指定了数量时重算基本单位数量和未核销数量
        Optional<AssignBillPushParam> entryPushParamOptional = paramList.stream().filter(entryPushParam -> entryPushParam.getTarFieldValueMap().get("quantity") != null).findAny();
        if (entryPushParamOptional.isPresent()) {
            reSetEntryQty(targetBills);
        }
        //处理计划
        reSetPlanEntry(targetBills);
        //处理发票
        setInvoiceEntry(paramList, targetBills);
    }

    @Override
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    /**
     * Zeroes the head uninvoiced amount and moves each entry's full price-tax total into invoiced.
     * For example, an entry of 113 ends with invoiced 113 and uninvoiced 0.
     */
    private void reSetEntryInvoicedAmt(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, BigDecimal.ZERO);
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                //把金额都放在已开票上
                entry.set(finApBillModel.E_UNINVOICEDAMT, BigDecimal.ZERO);
                entry.set(finApBillModel.E_INVOICEDAMT, entry.getBigDecimal(finApBillModel.E_PRICETAXTOTAL));
            }
        }
    }

    /**
     * Base quantity is derived from the entry quantity, its unit coefficient and the base unit
     * through InitConvertHelper. Unverified quantity is set to the entry quantity, not the base
     * quantity.
     */
    private void reSetEntryQty(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                DynamicObject baseunit = entry.getDynamicObject(finApBillModel.E_BASEUNIT);
                BigDecimal quantity = entry.getBigDecimal(finApBillModel.E_QUANTITY);
                BigDecimal covertRate = entry.getBigDecimal(finApBillModel.E_UNITCOEFFICIENT);
                BigDecimal baseQty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseunit);
                entry.set(finApBillModel.E_BASEUNITQTY, baseQty);
                entry.set(finApBillModel.E_UNVERIFYQTY, quantity);
            }
        }
    }

    /**
     * Hands all target bills to the plan splitter in one call so their plan entries are rebuilt
     * from the amounts set above.
     */
    private void reSetPlanEntry(List<DynamicObject> targetBills) {
        PlanSplitAndBuilder.splitAndBuild(targetBills.toArray(new DynamicObject[0]));
    }

    private void setInvoiceEntry(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // Only parameters carrying target invoice rows matter; if none do, the method returns
        // before any type lookup or cloud query.
        List<AssignBillPushParam> invoiceParamList = paramList.stream().filter(pushParam -> !pushParam.getTarInvEntrys().isEmpty()).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceParamList)) {
            return;
        }

        // Fetched once and reused for every bill and invoice row below.
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            //源头id
            Set<Long> srcBillIds = new HashSet<>(4);
            // Collects the source bill ids this target bill was built from, so invoice rows are
            // matched only to parameters of those sources.
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                srcBillIds.add(Long.parseLong(sourIdObj.toString()));
            }

            Set<String> invSerial = new HashSet<>(8);
            for (AssignBillPushParam pushParam : invoiceParamList) {
                if (!srcBillIds.contains(pushParam.getSourBillId())) {
                    continue;
                }
                List<Map<String, Object>> invEntryValues = pushParam.getTarInvEntrys();
                for (Map<String, Object> invRowValue : invEntryValues) {
                    // Only rows tagged "invcloud" are looked up remotely, and the set drops
                    // duplicate serial numbers across parameters.
                    if ("invcloud".equals(invRowValue.get("i_srctype"))) {
                        invSerial.add((String) invRowValue.get("i_serialno"));
                    }
                }
            }
            // Bills with no cloud serials are skipped without a remote call.
            if (invSerial.isEmpty()) {
                continue;
            }

            DynamicObject org = targetBill.getDynamicObject("org");
            Map<Long, String> orgForSerialMap = new HashMap<>(8);
            // One query per bill, keyed by the bill's org id with the serials comma-joined. For
            // example, serials A and B give "A,B", in no fixed order because the set is a HashSet.
            orgForSerialMap.put(org.getLong("id"), String.join(",", invSerial));
            List<InvoiceVO> invoiceVOs = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
            if (ObjectUtils.isEmpty(invoiceVOs)) {
                continue;
            }
            // The row type is taken from the "inventry" metadata so that new rows match the
            // collection they are added to.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(getTargetEntity()).findProperty("inventry");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            for (InvoiceVO invoiceVO : invoiceVOs) {
                DynamicObject invoiceEntry = new DynamicObject(dt);
                String invoiceType = invoiceVO.getInvoiceType();
                invoiceEntry.set("i_invoicetype", InvoiceType.getValue(invoiceType));
                // An invoice type missing from the map is stored with 0 by computeIfAbsent, so
                // later rows of that type read 0 as well.
                invoiceEntry.set("i_invoicetypef7", invoiceTypePKMap.computeIfAbsent(invoiceType, v -> 0L));

                invoiceEntry.set("i_invoicecode", invoiceVO.getInvoiceCode());
                invoiceEntry.set("i_invoiceno", invoiceVO.getInvoiceNo());
                invoiceEntry.set("i_invoicedate", invoiceVO.getInvoiceDate());
                invoiceEntry.set("i_pricetaxtotal", invoiceVO.getTotalAmount());
                // The usable amount starts as the invoice's full total.
                invoiceEntry.set("i_canuseamt", invoiceVO.getTotalAmount());
                invoiceEntry.set("i_currency", 1L);
                invoiceEntry.set("i_tax", invoiceVO.getTaxAmount());
                invoiceEntry.set("i_amount", invoiceVO.getInvoiceAmount());
                invoiceEntry.set("i_serialno", invoiceVO.getSerialNo());
                invoiceEntry.set("i_asstactname", invoiceVO.getSalerName());
                invoiceEntry.set("i_buyername", invoiceVO.getBuyerName());
                // Deductible only when the cloud flag is exactly the string "1"; anything else,
                // including null, gives false.
                invoiceEntry.set("i_istaxdeduction", "1".equals(invoiceVO.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
                invoiceEntry.set("i_remark", StringUtils.trim(invoiceVO.getRemark()));
                // New rows are marked as supplier-coordinated, whatever tag the push rows carried.
                invoiceEntry.set("i_srctype", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
                invoiceEntry.set("i_issupplement", "0");
                List<InvoiceItemVO> items = invoiceVO.getItems();
                if (!ObjectUtils.isEmpty(items)) {
                    // A rate is written only when all items share a single rate, scaled by 100
                    // (0.13 becomes 13). A shared null rate gives 0, and mixed rates leave the
                    // field unset.
                    Set<BigDecimal> taxRateSet = items.stream().map(InvoiceItemVO::getTaxRate).collect(Collectors.toSet());
                    if (taxRateSet.size() == 1) {
                        BigDecimal taxRate = items.get(0).getTaxRate();
                        invoiceEntry.set("i_taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.multiply(BigDecimal.valueOf(100)));
                    }
                }
                targetBill.getDynamicObjectCollection("inventry").add(invoiceEntry);
            }
        }
        // Runs with false once over all target bills, including bills skipped above. It is not
        // reached when the method returned early.
        InvoiceHelper.updateFinTaxDeductionLogic(targetBills.toArray(new DynamicObject[0]), false);
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
