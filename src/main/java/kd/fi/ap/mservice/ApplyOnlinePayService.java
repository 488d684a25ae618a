/*
 * Writes online payment callbacks back to payment application bills (ap_payapply) in one
 * transaction. syncBill nets the callback amounts per entry and kind, locks and loads the bills,
 * and moves the paid and locked amounts on the matching entries. updateStatus then sets each
 * bill's pay status, and the bills are saved. Follow-up operations then run: valid or savewb for
 * bills with closed entries, refundsendmsg for refunded bills, and a supply-chain write-back of
 * rows from buildDisposeParam, which reads the internal-unit flags gathered by getAssactInterMap.
 * invokeScmc sends write-back data to a purchase order or purchase contract service in a
 * transaction of its own.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 付款申请单处理在线付款申请支付单时处理特有的业务逻辑
 */
public class ApplyOnlinePayService {

    private static final Log logger = LogFactory.getLog(ApplyOnlinePayService.class);

    /**
     * 支付回调时回写付款申请单
     *
     * @param params 回调参数集合，每项包含 sourcepk、sourceentrypk、operate、issuccess、payableamt、refundamt
     */
    public void syncBill(Object params) {

        // Everything below runs inside this transaction handle; the catch at the end marks it for
        // rollback, so the lock, the save and the follow-up operations are undone together when
        // any step throws.
        try (TXHandle tx = TX.required("ApplyOnlinePayService-syncBill")) {
            try {
                // The cast is unchecked: params must be a List of maps, or a ClassCastException is
                // raised inside the try and the transaction is rolled back.
                List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;
                logger.info("ApplyOnlinePayService.syncBill param:" + params);
                // The map is keyed by entry id and by whether the callback is a refund type, so an
                // entry id that appears under two bills would merge their amounts into one.
                Map<Map.Entry<Long, Boolean>, DisposerInfo> disposerInfoMap = new HashMap<>(paramList.size());
                // Collects the distinct bill ids that are locked and loaded below; several
                // callbacks for one bill add it only once.
                Set<Long> sourceIdSet = new HashSet<>(10);
                // Each callback must carry sourcepk and sourceentrypk as Long and issuccess as a
                // non-null Boolean, since the cast to boolean unboxes it; payment operates also
                // need a non-null payableamt.
                for (Map<String, Object> param : paramList) {
                    // 单据ID
                    Long sourceId = (Long) param.get("sourcepk");
                    // 分录ID
                    Long sourceEntryId = (Long) param.get("sourceentrypk");
                    //操作
                    String operate = (String) param.get("operate");
                    //支付结果
                    boolean isSuccess = (boolean) param.get("issuccess");
                    // 取出支付单本次支付金额，这部分金额对应回写付款申请已付金额
                    BigDecimal disposeAmt = (BigDecimal) param.get("payableamt");
                    // A cancelled payment reverses the amount it paid, so payableamt 100 becomes
                    // -100 and later lowers e_paidamt by 100.
                    if ("cancelPay".equals(operate)) {
                        disposeAmt = disposeAmt.negate();
                    }
                    // 如果是退款操作，填充disposeAmt为负值
                    if ("renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate) || "cancelRefund".equals(operate)) {
                        // For all four refund operates the amount is the negated refundamt,
                        // whatever payableamt holds; refundamt 30 gives -30 for renote and for
                        // cancelRenote alike.
                        disposeAmt = ((BigDecimal) param.get("refundamt")).negate();
                    }
                    // 汇总相同分录的金额
                    // 首先看一下集合中是否已经存在该分录
                    Map.Entry<Long, Boolean> entryKey = new AbstractMap.SimpleEntry<>(sourceEntryId, isDisposeLock(operate));
                    DisposerInfo disposerInfo = disposerInfoMap.get(entryKey);
                    if (disposerInfo != null) {
                        // Several callbacks of the same kind (payment or refund) for the same entry
                        // are summed into one amount. Operate and issuccess are not merged: the last
                        // such callback replaces them. For example, pay 100 and then cancelPay 100 on
                        // one entry give a net 0, recorded under cancelPay, while a pay and a renote
                        // on one entry stay apart.
                        disposeAmt = disposeAmt.add(disposerInfo.disposeAmt);
                    }
                    // 需要更新付款申请单
                    sourceIdSet.add(sourceId);
                    // 按源单分录汇总本次付款金额
                    disposerInfoMap.put(entryKey, new DisposerInfo(sourceId, disposeAmt, operate, isSuccess));
                }

                // 事务内加锁
                ConcurrencyCtrlUtil.addCtrlInTX("ap_payapply", "WriteBackApply", sourceIdSet, true);

                // 查询付款申请单
                DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                        "id,sourcebilltype,entry.e_paidamt,paycurrency,settleorg,entry.e_asstacttype,entry.e_asstact,aprseleamount,approvalamount,paystatus,entry.lockedamt,entry.e_corebillid,entry.e_corebillentryid,entry.e_approvedseleamt,entry.e_conbillid,entry.e_conbillentryid,entry.e_corebilltype,entry.e_paymenttype,entry.isrefund,entry.e_closestatus",
                        new QFilter[]{new QFilter("id", "in", sourceIdSet.toArray()),});

                // 将数组转换为具有索引的HashMap
                Map<Long, DynamicObject> applyBillMap = new HashMap<>(applyBills.length);
                // Indexes the loaded bills by id; a sourcepk with no loaded bill gives null later
                // and its callbacks are skipped.
                for (DynamicObject applyBill : applyBills) {
                    applyBillMap.put(applyBill.getLong("id"), applyBill);
                }
                // 获取往来单位是否为内部业务单元
                Map<Long, Boolean> assactInterMap = getAssactInterMap(applyBills);
                // 回写供应链的参数
                List<Map<String, Object>> disposeUpParam = new ArrayList<>(disposerInfoMap.size());
                // Bills with a non-zero renote on some entry; they receive the refundsendmsg
                // operation after the save.
                Set<DynamicObject> sendMsgApply = new HashSet<>(10);
                // Bills that have a closed entry (e_closestatus "B") touched by a pay callback or
                // by any refund operate.
                Set<Long> applyrefundIds = new HashSet<>(10);
                // Bills with a cancelRenote or cancelRefund on some entry, recorded even when the
                // net amount is zero; used later to choose valid over savewb.
                Set<Long> cancelRenoteOrRefundIds = new HashSet<>(10);
                // 遍历付款申请单分录，处理分录的已付金额，以及处理锁定金额
                for (Map.Entry<Map.Entry<Long, Boolean>, DisposerInfo> entrySet : disposerInfoMap.entrySet()) {
                    // Only the entry id is used from the key; its Boolean part served to keep
                    // payment and refund amounts apart.
                    Long entryId = entrySet.getKey().getKey();
                    DisposerInfo disposerInfo = entrySet.getValue();
                    Long sourceId = disposerInfo.getSourceId();
                    BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                    String operate = disposerInfo.getOperate();
                    boolean isSuccess = disposerInfo.isSuccess();
                    // 获取付款申请单
                    DynamicObject applyBill = applyBillMap.get(sourceId);
                    if (applyBill != null) {
                        DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("entry");
                        // Each netted callback scans every entry of its bill, so the cost grows
                        // with callbacks times entries.
                        for (DynamicObject entry : entries) {
                            // 遍历分录，并比较内码，相等则更新分录已付金额以及锁定金额
                            if (entryId.equals(entry.getLong("id"))) {
                                // 处理已付金额
                                entry.set("e_paidamt", entry.getBigDecimal("e_paidamt").add(disposeAmt));
                                // 退款操作需要锁定申请单定金冲销金额,处理锁定金额
                                if (isDisposeLock(operate)) {
                                    // Only refund operates move the locked amount, by the same
                                    // signed amount as the paid amount; a refund of 30 lowers both
                                    // e_paidamt and lockedamt by 30.
                                    entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(disposeAmt));
                                }
                                //更新已退款状态
                                if ("renote".equals(operate) && disposeAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    // Only renote sets the flag, and only when the netted amount
                                    // is not zero; a refund operate, or renote callbacks that net
                                    // to zero, leave isrefund unchanged.
                                    entry.set("isrefund", true);
                                    sendMsgApply.add(applyBill);
                                }
                                //更新已撤回状态
                                if (("cancelRenote".equals(operate) || "cancelRefund".equals(operate)) && disposeAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    // Clears the refunded flag when a cancelled refund leaves a
                                    // non-zero net amount.
                                    entry.set("isrefund", false);
                                }
                                if ("cancelRenote".equals(operate) || "cancelRefund".equals(operate)) {
                                    cancelRenoteOrRefundIds.add(sourceId);
                                }
                                // Payment branch: pay, cancelPay and any operate other than the
                                // four refund ones; only these feed the supply-chain write-back.
                                if (!"renote".equals(operate) && !"refund".equals(operate) && !"cancelRenote".equals(operate) && !"cancelRefund".equals(operate)) {
                                    // 验证付款申请单是否已关闭，较验使用
                                    if ("pay".equals(operate)) {
                                        String rowclosestatus = entry.getString("e_closestatus");
                                        if ("B".equals(rowclosestatus)) {
                                            applyrefundIds.add(sourceId);
                                        }
                                    }
                                    // 退款操作不回写结算单金额
                                    Map<String, Object> disposeParam = buildDisposeParam(disposeAmt, isSuccess, applyBill, entry, assactInterMap);
                                    // An empty map means the entry has neither a core bill nor a
                                    // contract, so nothing is written back for it.
                                    if (!ObjectUtils.isEmpty(disposeParam)) {
                                        disposeUpParam.add(disposeParam);
                                    }
                                } else {
                                    // Every refund operate on a closed entry queues its bill,
                                    // whatever the amount.
                                    String rowclosestatus = entry.getString("e_closestatus");
                                    if ("B".equals(rowclosestatus)) {
                                        applyrefundIds.add(sourceId);
                                    }
                                }
                            }
                        }
                    }
                }

                // Status is recomputed for every loaded bill, including one whose callbacks
                // matched no entry.
                for (Map.Entry<Long, DynamicObject> entrySet : applyBillMap.entrySet()) {
                    DynamicObject applyBill = entrySet.getValue();
                    updateStatus(applyBill);
                }

                //保存付款申请单
                SaveServiceHelper.save(applyBillMap.values().toArray(new DynamicObject[0]));
                // 存在已关闭分录时，发起单据回写
                if (applyrefundIds.size() > 0) {
                    // 撤销退款时执行valid，否则执行savewb
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("mutex_writeback", "false");
                    // Collected bills with a refund cancellation on some entry run valid. The others
                    // run savewb.
                    Set<Long> validIds = new HashSet<>(applyrefundIds);
                    // Splits the closed-entry bills: with applyrefundIds {1,2} and cancel ids
                    // {2,3}, validIds becomes {2} and applyrefundIds {1}; bill 3 runs neither, as
                    // it had no closed entry.
                    validIds.retainAll(cancelRenoteOrRefundIds);
                    applyrefundIds.removeAll(validIds);
                    if (!validIds.isEmpty()) {
                        OperationResult saveResult = OperationServiceHelper.executeOperate("valid", "ap_payapply", validIds.toArray(), option);
                        // The result goes to OperationHelper.assertResult; if that throws, the
                        // outer catch rolls back the whole callback, including the save above.
                        OperationHelper.assertResult(saveResult);
                    }
                    if (!applyrefundIds.isEmpty()) {
                        OperationResult saveResult = OperationServiceHelper.executeOperate("savewb", "ap_payapply", applyrefundIds.toArray(), option);
                        OperationHelper.assertResult(saveResult);
                    }
                }
                //发送退款消息
                if (sendMsgApply.size() > 0) {
                    // Passes the bill objects collected from non-zero renote entries rather than
                    // their ids.
                    OperationServiceHelper.executeOperate("refundsendmsg", "ap_payapply", sendMsgApply.toArray(new DynamicObject[0]), OperateOption.create());
                }
                //供应链反写采购订单\合同
                Settle4ScmcHelper.writeBackPurOrderOrContract(disposeUpParam, false);

                // Hands the raw callback list to the extension hook last, after all write-backs,
                // within the same transaction.
                BizExtendHelper.casPayBillPayCallbackExt(params);

                logger.info("ApplyOnlinePayService.syncBill end");
            } catch (Exception e) {
                // Only the message is logged; the exception itself is rethrown to the caller after
                // the rollback mark.
                logger.error(e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 构建调用结算单Service的参数
     */
    private Map<String, Object> buildDisposeParam(BigDecimal disposeAmt, boolean isSuccess, DynamicObject applyBill, DynamicObject entry, Map<Long, Boolean> assactInterMap) {
        // Most values are stored under two key spellings, such as mainbillid and mainBillID; a
        // change to one value must keep its pair in step.
        Map<String, Object> disposeRowInfo = new HashMap<>(8);
        // 获取源单（付款申请单）相关信息
        String coreBillType = entry.getString("e_corebilltype");
        long coreBillId = entry.getLong("e_corebillid");
        long coreEntryId = entry.getLong("e_corebillentryid");
        long conBillEntryId = entry.getLong("e_conbillentryid");
        long conBillId = entry.getLong("e_conbillid");
        long asstactId = entry.getLong("e_asstact.id");
        // With neither a core bill nor a contract the empty map is returned and dropped by the
        // caller; an entry with only a contract still builds a row, with mainbillid 0.
        if (0L == coreBillId && 0L == conBillId) {
            return disposeRowInfo;
        }
        disposeRowInfo.put("mainbillentity", coreBillType);
        disposeRowInfo.put("mainbillid", coreBillId);
        disposeRowInfo.put("mainbillentryid", coreEntryId);
        disposeRowInfo.put("settleorgid", applyBill.getLong("settleorg.id"));
        disposeRowInfo.put("supplierid", asstactId);
        // A counterparty missing from the map, such as one whose type is neither supplier nor
        // customer, counts as not internal.
        disposeRowInfo.put("internal_company", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
        // 核心单据及合同信息
        disposeRowInfo.put("mainBillEntity", coreBillType);
        disposeRowInfo.put("mainBillID", coreBillId);
        disposeRowInfo.put("mainBillEntryID", coreEntryId);
        disposeRowInfo.put("contractID", conBillId);
        disposeRowInfo.put("contractEntryID", conBillEntryId);
        // 付款类型对应的业务类型
        disposeRowInfo.put("bizType", entry.getString("e_paymenttype.biztype"));
        // 源单类型
        disposeRowInfo.put("srcBillEntity", applyBill.getString("sourcebilltype"));
        // 基础上下文
        disposeRowInfo.put("accessType", "AP");
        disposeRowInfo.put("asstactID", asstactId);
        disposeRowInfo.put("settleOrgID", applyBill.getLong("settleorg.id"));
        disposeRowInfo.put("internalAsst", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
        // The signed net amount for the entry, negative for a net cancelPay; failed callbacks are
        // still sent, with issuccess false.
        disposeRowInfo.put("amount", disposeAmt);
        disposeRowInfo.put("scene", "pre_pay_writeback");
        disposeRowInfo.put("ArApBillId", applyBill.getLong("id"));
        disposeRowInfo.put("issuccess", isSuccess);
        return disposeRowInfo;
    }

    /**
     * 更新付款申请单状态
     */
    private void updateStatus(DynamicObject applypay) {
        DynamicObjectCollection entries = applypay.getDynamicObjectCollection("entry");
        // Sums the paid amounts of all entries and compares the total with aprseleamount.
        BigDecimal payAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            payAmt = payAmt.add(entry.getBigDecimal("e_paidamt"));
        }
        // With aprseleamount 100: a total of 0 gives Unpaid, 40 gives Inpayment, and 100 or 120
        // give Alreadypay; a negative total such as -10 also gives Inpayment.
        if (payAmt.compareTo(BigDecimal.ZERO) == 0) {
            applypay.set("paystatus", ApplypaystatusEnum.Unpaid);
        } else if (payAmt.compareTo(applypay.getBigDecimal("aprseleamount")) >= 0) {
            applypay.set("paystatus", ApplypaystatusEnum.Alreadypay);
        } else {
            applypay.set("paystatus", ApplypaystatusEnum.Inpayment);
        }
    }


    /**
     * 操作是否锁定定金金额
     *
     * @param operate 操作
     * @return true/false
     */
    private boolean isDisposeLock(String operate) {
        // These four operates form the refund kind: they split the netting key in syncBill and are
        // the only ones that change lockedamt.
        return "renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate) || "cancelRefund".equals(operate);
    }


    /**
     * 调用供应链服务回写预付金额
     */
    private void invokeScmc(DynamicObject applypay, List<Map<String, Object>> disposeData) {
        // Null or empty write-back data does nothing.
        if (disposeData != null && disposeData.size() > 0) {
            String sourcebillType = applypay.getString("sourcebilltype");
            logger.info("ApplyOnlinePayService.invokeScmc param : sourcebillType:" + sourcebillType + ",disposeData:" + disposeData);
            // Routes by the bill's source type to the purchase order or purchase contract service;
            // any other source type sends nothing.
            if ("pm_purorderbill".equals(sourcebillType)) {
                // Runs the remote call in a new transaction of its own, marked for rollback and
                // rethrown when the call fails.
                try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPrePaidAmount", new Object[]{disposeData});
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("context", e);
                        throw e;
                    }
                }
            } else if ("conm_purcontract".equals(sourcebillType)) {
                // Same handling as the purchase order branch, aimed at the contract service.
                try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "WbPrePaidAmount", new Object[]{disposeData});
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("context", e);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * 获取往来单位是否为内部业务单元
     */
    private Map<Long, Boolean> getAssactInterMap(DynamicObject[] applyBills) {
        // Maps counterparty id to whether it is an internal business unit, across all entries of
        // all loaded bills.
        Map<Long, Boolean> assactInterMap = new HashMap<>(64);
        Set<Long> supplierIds = new HashSet<>();
        Set<Long> customerIds = new HashSet<>();
        for (DynamicObject applyBill : applyBills) {
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject detail : entry) {
                String eAsstactType = detail.getString("e_asstacttype");
                // Only supplier and customer counterparties are looked up; other types stay absent
                // and read as false in buildDisposeParam.
                if ("bd_supplier".equals(eAsstactType)) {
                    supplierIds.add(detail.getLong("e_asstact.id"));
                }
                if ("bd_customer".equals(eAsstactType)) {
                    customerIds.add(detail.getLong("e_asstact.id"));
                }
            }
        }
        if (!supplierIds.isEmpty()) {
            // One batch lookup per counterparty type; customer results are merged after supplier
            // results, so a shared id keeps the customer answer.
            Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_supplier", supplierIds.toArray(new Long[0]));
            assactInterMap.putAll(tempMap);
        }
        if (!customerIds.isEmpty()) {
            Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_customer", customerIds.toArray(new Long[0]));
            assactInterMap.putAll(tempMap);
        }
        return assactInterMap;
    }

    /**
     * 处理信息载体
     */
    private static class DisposerInfo {

        /**
         * This holds the netted amount for one entry and kind (payment or refund), plus the bill
         * id, operate and success flag of the last such callback seen for that entry.
         */
        Long sourceId;

        /**
         * Signed net amount for the entry and kind: positive for net payments, negative for
         * cancellations and refund operates.
         */
        BigDecimal disposeAmt;

        /**
         * The operate of the last callback merged into this holder; it alone decides which branch
         * syncBill takes.
         */
        String operate;

        /**
         * The issuccess flag of that same last callback, passed on in the write-back row.
         */
        boolean success;

        public DisposerInfo(Long sourceId, BigDecimal disposeAmt, String operate, boolean success) {
            this.sourceId = sourceId;
            this.disposeAmt = disposeAmt;
            this.operate = operate;
            this.success = success;
        }

        public String getOperate() {
            return operate;
        }

        public void setOperate(String operate) {
            this.operate = operate;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public BigDecimal getDisposeAmt() {
            return disposeAmt;
        }

        public void setSourceId(Long sourceId) {
            this.sourceId = sourceId;
        }

        public void setDisposeAmt(BigDecimal disposeAmt) {
            this.disposeAmt = disposeAmt;
        }
    }
}
