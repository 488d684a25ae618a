/*
 * Runs three independent checks before cancelling a refund or re-note. Each throws KDBizException
 * listing the offending bill numbers, sorted and joined with a full-width comma, and returns
 * normally otherwise. The write-off check adds each refund record's bill to the payable or
 * receivable set according to its settle relation. The amount check is delegated to
 * CancelRefundAndRenoteApplyCoreBillAmtValidate. The period check compares the settle dates of
 * payment-against-receipt settle records with close records of the same org.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 取消与应退/与应收关联前的校验。
 */
public class CancelRefundAndRenoteValidateService {

    /** 财务应付单冲销使用的转单规则ID */
    private static final String AP_WRITEOFF_RULE_ID = "520819751337865216";

    /**
     * 付款单上游（及退款记录重新结算）的财务应付单、财务应收单已冲销时，不允许取消。
     */
    public void validateFinBillIsWriteOff(Set<Long> finApBillIds, Set<Long> finArBillIds, DynamicObject[] refundRecords) {
        // The inputs are copied, so adding the records' bill ids leaves the caller's sets
        // unchanged.
        Set<Long> apBillIds = new HashSet<>(finApBillIds);
        Set<Long> arBillIds = new HashSet<>(finArBillIds);
        for (DynamicObject record : refundRecords) {
            // Records whose relation is ARPAYSETTLE go to receivables; any other relation,
            // including a null one, goes to payables.
            boolean isAr = SettleRelationEnum.ARPAYSETTLE.getValue().equals(record.getString("settlerelation"));
            (isAr ? arBillIds : apBillIds).add(record.getLong("finbillid"));
        }
        // Payables are checked first, so when both sides fail only the payable message is thrown.
        Set<String> apBillNos = getWrittenOffBillNos("ap_finapbill", apBillIds, AP_WRITEOFF_RULE_ID);
        if (!apBillNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("付款单上游财务应付单%s已冲销，不允许取消退款退票。",
                    "CancelRefundAndRenoteValidateService_0", "fi-ap-mservice"), StringUtils.join(apBillNos, "，")));
        }
        // No rule id is passed for receivables, so any downstream receivable link counts as a
        // write-off.
        Set<String> arBillNos = getWrittenOffBillNos("ar_finarbill", arBillIds, null);
        if (!arBillNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("付款单上游财务应收单%s已冲销，不允许取消退款退票。",
                    "CancelRefundAndRenoteValidateService_1", "fi-ap-mservice"), StringUtils.join(arBillNos, "，")));
        }
    }

    /**
     * 付款单上游付款申请单的核心单据累计金额超限时，不允许取消。
     */
    public void validateUpApplyBillOrFinBillIsOver(CancelRefundAndRenoteParam param) {
        new CancelRefundAndRenoteApplyCoreBillAmtValidate().validate(param);
    }

    /**
     * 付款单与收款单的结算记录的结算日期在已结账的应付期间时，不允许取消。
     */
    public void validateIsOverPeriod(Set<Long> payIds, Long recId) {
        QFilter filter = new QFilter("settlerelation", QCP.equals, SettleRelationEnum.PAYRECSETTLE.getValue());
        // Only records of these payments against this receipt are checked, and only those with
        // both write-off flags false.
        filter.and("mainbillid", QCP.in, payIds).and("entry.billid", QCP.equals, recId)
                .and("iswrittenoff", QCP.equals, Boolean.FALSE).and("hadwrittenoff", QCP.equals, Boolean.FALSE);
        // The TreeSet sorts the numbers and drops duplicates when one payment has several failing
        // records.
        Set<String> payBillNos = new TreeSet<>();
        for (DynamicObject record : QueryServiceHelper.query("ap_settlerecord", "mainbillno,org,settledate", filter.toArray())) {
            // A record fails when its org has any close record dated on or after its settle date.
            // Because the test is greater-or-equal, a close date equal to the settle date also
            // fails.
            if (QueryServiceHelper.exists("ap_closerecord", new QFilter[]{new QFilter("org", QCP.equals, record.getLong("org")),
                    new QFilter("closedate", QCP.large_equals, record.getDate("settledate"))})) {
                payBillNos.add(record.getString("mainbillno"));
            }
        }
        if (!payBillNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("付款单%s与收款单的结算日期所在应付期间已结账，不允许取消退款退票。",
                    "CancelRefundAndRenoteValidateService_2", "fi-ap-mservice"), StringUtils.join(payBillNos, "，")));
        }
    }

    /** 被同一实体的下游单据（应付按冲销规则）冲销了的单据编号 */
    private Set<String> getWrittenOffBillNos(String entity, Set<Long> billIds, String ruleId) {
        Set<Long> writtenOffIds = new HashSet<>(billIds.size());
        // Only downstream links are read. A link counts when its target is the same entity and, if
        // a rule id is given, when it was made by that rule; its source id is the bill that was
        // written off.
        for (DynamicObject link : BotpService.links(false, entity, billIds)) {
            if (entity.equals(link.getString("tgtentity")) && (ruleId == null || ruleId.equals(link.getString("ruleid")))) {
                writtenOffIds.add(link.getLong("srcbillid"));
            }
        }
        Set<String> billNos = new TreeSet<>();
        // Only the bill numbers are queried, because the error message needs nothing else.
        for (DynamicObject bill : QueryServiceHelper.query(entity, "billno", new QFilter[]{new QFilter("id", "in", writtenOffIds)})) {
            billNos.add(bill.getString("billno"));
        }
        return billNos;
    }
}
