/*
 * Cancels an earlier refund-and-renote for a batch of payment bills that share one receipt id. It
 * also rebuilds the settlements that the refund had changed. cancel locks the payments and runs
 * three validations before it changes anything. It then undoes three kinds of settle records:
 * payment-with-receipt, payment-with-itself, and payable/receivable-with-payment. Next it writes
 * the refunded amounts back to the payment apply bills or to the upstream payable and receivable
 * bills. Last, it settles again from the ap_refundrenote_record rows stored for the receipt and
 * deletes those rows. The steps must run in this order, because the re-settlement reads unsettled
 * amounts that the unsettle and write-back steps have just restored.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.CancelRefundAndRenoteUnFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * @desc: 反写结算记录、付款申请单，删除结算关系 ,一次执行多个付款单
 */
public class CancelRefundAndRenoteNewExecutor {

    private final static Log logger = LogFactory.getLog(CancelRefundAndRenoteNewExecutor.class);

    /**
     * Entry point, expected to run inside a transaction, since the payment lock is added with
     * addCtrlInTX. Each step below loads its own data, so a step sees what earlier steps have
     * already persisted.
     */
    public void cancel(CancelRefundAndRenoteParam cancelRefundAndRenoteParam){
        logger.info("CancelRefundAndRenoteNewExecutor.cancel start");

        // Payment ids are collected into a set, so several refund entries of one payment yield
        // that payment only once.
        Set<Long> payIds = cancelRefundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        Long recId = cancelRefundAndRenoteParam.getRecId();

        // 锁定付款单
        ConcurrencyCtrlUtil.addCtrlInTX("cas_paybill", "cancelrefundandrenote", payIds,false);

        // 用于校验
        Set<Long> botpToPayFinApBillIds = new HashSet<>(1);
        Set<Long> botpToPayFinArBillIds = new HashSet<>(1);
        // Finds the upstream payable and receivable bills that the payments were pushed from. A
        // missing key leaves the matching id set empty rather than null.
        Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills("cas_paybill", payIds.toArray(new Long[0]));
        if (srcBotpMap.get("ap_finapbill") != null) {
            botpToPayFinApBillIds.addAll(srcBotpMap.get("ap_finapbill"));
        }
        if (srcBotpMap.get("ar_finarbill") != null) {
            botpToPayFinArBillIds.addAll(srcBotpMap.get("ar_finarbill"));
        }

        // Only the fields that the write-off check needs are loaded here. executeApPayUnSettle and
        // executeApPaySettle reload the same receipt's records with more fields.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record",
                "org,settlerelation,finbillid", new QFilter[]{
                        new QFilter("recbillid", QCP.equals, recId),
                });

        // 校验
        CancelRefundAndRenoteValidateService validateService = new CancelRefundAndRenoteValidateService();
        // All three validations run before any settle record is touched. An exception thrown here
        // therefore stops the cancel with no data changed by this class.
        validateService.validateFinBillIsWriteOff(botpToPayFinApBillIds,botpToPayFinArBillIds,refundRecords);
        validateService.validateUpApplyBillOrFinBillIsOver(cancelRefundAndRenoteParam);
        validateService.validateIsOverPeriod(payIds,recId);

        // 处理上游付款、付款申请单的结算关系，包括结算信息、累计结算金额、未结算金额、结算状态，目标为删除对应的结算流水
        executePayRecUnSettle(payIds,recId);
        // Runs after the payment-with-receipt unsettle and before the payable/receivable unsettle.
        // The settle records of all three relations are cleared before anything is written back.
        executePaySelfUnSettle(payIds);
        executeApPayUnSettle(cancelRefundAndRenoteParam);

        // 反写付款申请单、上游单据
        executeWriteBackFinOrApplyBill(cancelRefundAndRenoteParam);

        // 在回写结算金额之后重新结算
        executeApPaySettle(recId,payIds);

        logger.info("CancelRefundAndRenoteNewExecutor.cancel end");
    }

    /**
     * 退款与付款归集结算记录
     * @param payIds
     */
    private void executePayRecUnSettle(Set<Long> payIds,Long recId){
        // Undoes payment-with-receipt settle records between these payments and the receipt. Each
        // record is either deleted through unsettle or reversed with a red record, and the apply
        // bills are unfrozen at the end.
        logger.info("CancelRefundAndRenoteNewExecutor.executePayRecUnSettle start");
        // 归集结算
        PayRecSettleService settleService = new PayRecSettleService();
        // 根据关联关系、付款单id查询

        QFilter filter = new QFilter("settlerelation", QCP.equals, SettleRelationEnum.PAYRECSETTLE.getValue());
        // A record matches when its main bill is one of the payments and one of its entries points
        // at the receipt.
        filter.and("mainbillid", QCP.in, payIds);
        filter.and("entry.billid", QCP.equals, recId);
        // Skips records that are red records themselves or that have already been reversed, so a
        // repeated cancel does not reverse them twice.
        filter.and("iswrittenoff", QCP.equals, Boolean.FALSE)
                .and("hadwrittenoff", QCP.equals, Boolean.FALSE);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());

        // Both lists are sized to the loaded count, since every record ends up in exactly one of
        // them.
        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
        // 组织id -> 当前业务日期
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        // When the system setting asks for all records to be reversed, every record goes to the
        // red list and the date check below is skipped.
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords);
        }

        else {
            for (DynamicObject result : settleRecords) {
                // 当前业务日期日期是否处理的同一期间
                // 不处理则调用红冲的方式处理
                long orgId = result.getLong("org.id");
                // Caches one business date per org, so InitHelper is built only once for each
                // distinct org in the batch.
                Date date = currentDateMap.get(orgId);
                Date currentDate;
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    // Falls back to the org's start date when no current date is set. Unlike
                    // getOrgCurrentDate, there is no fallback to the system time here.
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // 未生成凭证并且业务日期在当前业务日期的当前期间
                // 不穿过期间的
                if (!result.getBoolean("isvoucher") && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    // A record is deleted only when no voucher was made from it and getDiffDays
                    // between its settle date and the org date is zero or less. That is the
                    // opposite of isOverPeriod. Every other record is reversed.
                    deleteRecords.add(result);
                }else {
                    redRecords.add(result);
                }
            }
        }

        // Deleted records are unsettled with the by-return flag, which reverses the settled
        // amounts on the bills they link.
        if (deleteRecords.size() > 0) {
            // 删除结算记录
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        // Reversal path: push red settle records from the originals, run them through save, submit
        // and audit, and then mark and unsettle the originals.
        if (redRecords.size() > 0) {
            // The ids of the originals are the source ids for the push.
            List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id"))
                    .collect(Collectors.toList());
            // Id of the conversion rule that turns a settle record into its red counterpart, used
            // as-is.
            String apSettleRecordRedRuleId = "733772355079280640";
            // The localized message is passed to the push so that a failed conversion reports a
            // readable error.
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord",
                    apSettleRecordRedRuleId, resultIds, ResManager.loadKDString("结算记录红冲失败。","CancelRefundAndRenoteNewExecutor_0", "fi-ap-mservice", new Object[0]));
            // The same option object, with mutex_writeback set to false, is used for save, submit
            // and audit.
            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            // The pushed records are still in memory and are saved as new settle records here.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord",
                    redSettleRecords.toArray(new DynamicObject[0]), option);
            // assertResult is called after each stage. A failed stage therefore stops the chain
            // before the next stage, and before the originals are marked.
            OperationHelper.assertResult(saveResult);
            // Only the ids that save reports as successful are submitted, and audit later takes
            // only the ids that submit reports.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord",
                    saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord",
                    submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);
            // Marks the header and every entry of each original as reversed. The hadwrittenoff
            // filter then excludes these records from later loads.
            for (DynamicObject record : redRecords) {
                record.set("hadwrittenoff", 1);
                DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
            DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
            // Persists the reversed flags before the unsettle, so the flags are stored even though
            // the unsettle below reads the same objects.
            SaveServiceHelper.update(results);
            // 红冲后对原结算记录反结算
            UnSettleParam unSettleParam = new UnSettleParam();
            // The red flag tells unsettle that these records were reversed rather than deleted.
            // The by-return flag is still set, as in the delete path.
            unSettleParam.setRedSettleRecord(true);
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
        }
        //解冻申请单
        AbstractFinApPrePayFreezeService service = new CancelRefundAndRenoteUnFreezeService();
        // Runs even when no settle record was found. The freeze service is called with false for
        // all payment ids.
        service.freeze(payIds, false);
        logger.info("CancelRefundAndRenoteNewExecutor.executePayRecUnSettle end");
    }

    /**
     * 付款结算
     * @param payIds
     */
    private void executePaySelfUnSettle(Set<Long> payIds) {
        // Same delete-or-reverse handling as executePayRecUnSettle, but for the
        // payment-with-itself relation and without the unfreeze step.
        logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle start");
        // 根据关联关系、付款单id查询
        QFilter filter = new QFilter("settlerelation", QCP.equals, SettleRelationEnum.PAYSELF.getValue());
        // Both the main bill and the entry bill must be among the payments, which limits the match
        // to self-settlements inside this batch.
        filter.and("mainbillid", QCP.in, payIds);
        filter.and("entry.billid", QCP.in, payIds);
        filter.and("iswrittenoff", QCP.equals, Boolean.FALSE)
                .and("hadwrittenoff", QCP.equals, Boolean.FALSE);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());
        // Returns early when no record is found. This differs from executePayRecUnSettle, which
        // always continues to its unfreeze step.
        if (settleRecords.length == 0) {
            logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle end, payself settlerecord size is 0");
            return;
        }

        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
        // 组织id -> 当前业务日期
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        // Uses the same system setting and per-org date cache as the payment-with-receipt path.
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords);
        }

        else {
            for (DynamicObject result : settleRecords) {
                // 当前业务日期日期是否处理的同一期间
                // 不处理则调用红冲的方式处理
                long orgId = result.getLong("org.id");
                Date date = currentDateMap.get(orgId);
                Date currentDate;
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // 未生成凭证并且业务日期在当前业务日期的当前期间
                // 不穿过期间的
                if (!result.getBoolean("isvoucher") && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    // Same rule as the receipt path: no voucher and a settle date not past the
                    // org's business date leads to deletion.
                    deleteRecords.add(result);
                }else {
                    redRecords.add(result);
                }
            }
        }

        // 付款自身结算
        PaySelfSettleService settleService = new PaySelfSettleService();
        // PaySelfSettleService handles the unsettle in both branches, so the reverse effects on
        // the payment are computed for self-settlement.
        if (deleteRecords.size() > 0) {
            // 删除结算记录
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        // The reversal sequence is the same as in executePayRecUnSettle: push with the same rule
        // id, save, submit, audit, mark the originals, then unsettle with the red flag.
        if (redRecords.size() > 0) {
            List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id"))
                    .collect(Collectors.toList());
            String apSettleRecordRedRuleId = "733772355079280640";
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord",
                    apSettleRecordRedRuleId, resultIds, ResManager.loadKDString("结算记录红冲失败。","CancelRefundAndRenoteNewExecutor_0", "fi-ap-mservice", new Object[0]));
            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord",
                    redSettleRecords.toArray(new DynamicObject[0]), option);
            OperationHelper.assertResult(saveResult);
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord",
                    saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord",
                    submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);
            for (DynamicObject record : redRecords) {
                record.set("hadwrittenoff", 1);
                DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
            DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
            // The originals must be saved as reversed before the unsettle call below.
            SaveServiceHelper.update(results);
            // 红冲后对原结算记录反结算
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setRedSettleRecord(true);
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle end");
    }


    /**
     * 应付应收与付款的反结算，删除对应的结算记录，之后用ap_refundrenote_record的数据重新结算
     *
     * @param cancelRefundAndRenoteParam
     */
    private void executeApPayUnSettle(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        // Finds the payable/receivable-with-payment settle records that the refund records of this
        // receipt point at. It then hands them, with the refunded payment entries, to
        // RefundAndRenoteConfirmHelper.payUnSettle.
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) start");

        Long recId = cancelRefundAndRenoteParam.getRecId();
        // These records hold one row per pair of financial bill entry and payment entry that the
        // refund changed.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record",
                "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype", new QFilter[]{
                        new QFilter("recbillid", QCP.equals, recId),
                });

        // With no refund record there is nothing to unsettle, and the method ends without logging
        // its end.
        if (refundRecords.length == 0) {
            return;
        }
        Set<Long> finBillIds = new HashSet<>(1);
        Set<Long> finBillEntryIds = new HashSet<>(1);
        Set<Long> payBillIds = new HashSet<>(1);
        Set<Long> payBillEntryIds = new HashSet<>(1);
        // Used as a set of pair keys. Each value equals its key, and only non-null lookups matter.
        Map<String, String> fin2PayEntryIdMap = new HashMap<>(1);

        for (DynamicObject refundRecord : refundRecords) {
            finBillIds.add(refundRecord.getLong("finbillid"));
            payBillIds.add(refundRecord.getLong("paybillid"));
            Long finBillEntryId = refundRecord.getLong("finbillentryid");
            Long payBillEntryId = refundRecord.getLong("paybillentryid");
            // 用于筛选结算记录中要反结算的行
            String key = finBillEntryId.toString() + payBillEntryId.toString();
            // The key joins the two entry ids as decimal strings. For example, financial entry 12
            // and payment entry 345 give "12345".
            fin2PayEntryIdMap.put(key,key);

            finBillEntryIds.add(finBillEntryId);
            payBillEntryIds.add(payBillEntryId);
        }

        // Both the payable-with-payment and the receivable-with-payment relations are searched
        // together.
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", QCP.in, settleRelations);
        // Each id column is filtered against its own set. Cross pairs that no refund record names
        // can therefore match, and settleRecordRemove filters them out.
        filter.and("mainbillid", QCP.in, finBillIds);
        filter.and("mainbillentryid", QCP.in, finBillEntryIds);
        filter.and("entry.billid", QCP.in, payBillIds);
        filter.and("entry.billentryid", QCP.in, payBillEntryIds);
        filter.and("iswrittenoff", QCP.equals, Boolean.FALSE)
                .and("hadwrittenoff", QCP.equals, Boolean.FALSE);

        // settlerelation and settletype appear twice in this list, as given.
        String selectProperties = "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,"
                + "totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid,"
                + "settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,entry.billtype,entry.currency,entry.settleamt,"
                + "entry.e_billentity,entry.billid,entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,"
                + "entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt,settletype";
        // Loads the settle records through SettleRecordQueryHelper, using the payment entity and
        // payment ids together with the filter.
        DynamicObject[] settleRecordStruct = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", selectProperties, "cas_paybill", payBillIds.toArray(), filter);
        List<DynamicObject> settleRecords = Arrays.stream(settleRecordStruct).collect(Collectors.toList());
        if (settleRecords.size() == 0) {
            return;
        }
        // 剔除不对应的行
        settleRecordRemove(settleRecords, fin2PayEntryIdMap);
        // Returns again when no loaded record matches a pair named by a refund record.
        if (settleRecords.size() == 0) {
            return;
        }

        // Only entries whose refund amount is non-zero are passed on. An entry with a zero refund
        // has no settlement to undo.
        Set<Long> payEntryIds = new HashSet<>(8);
        for (PayRefundEntryInfo payInfo : cancelRefundAndRenoteParam.getPayInfos()) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIds.add(entryId);
            }
        }

        // payUnSettle receives the filtered records and the refunded payment entry ids.
        RefundAndRenoteConfirmHelper.payUnSettle(settleRecords,payEntryIds);
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) end");
    }

    /**
     * 结算记录移除与ap_refundrenote_record不对应的行
     * @param settleRecords
     * @param fin2PayEntryIdMap
     */
    private void settleRecordRemove(List<DynamicObject> settleRecords, Map<String, String> fin2PayEntryIdMap) {
        // Removing through the iterator changes the list in place without a
        // ConcurrentModificationException. The caller relies on the list being shrunk.
        Iterator<DynamicObject> iterator = settleRecords.iterator();
        while (iterator.hasNext()) {
            DynamicObject settleRecord = iterator.next();
            // The key is built in the same order as in executeApPayUnSettle: main bill entry id
            // first, then the entry's billentryid.
            String mainBillEntryId = Long.toString(settleRecord.getLong("mainbillentryid"));
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            boolean isExist = false;
            for (DynamicObject entry : entries) {
                String key = mainBillEntryId + entry.getLong("billentryid");
                // An entry counts only when its pair is in the map and the entry itself has not
                // been reversed. One such entry keeps the whole record.
                if (fin2PayEntryIdMap.get(key) != null && !entry.getBoolean("e_hadwrittenoff")) {
                    // 存在即可
                    isExist = true;
                    break;
                }
            }
            // A record with no matching, unreversed entry is dropped before it reaches
            // payUnSettle.
            if (!isExist) {
                iterator.remove();
            }
        }
    }

    /**
     * 根据ap_refundrenote_record生成新的结算
     *
     * @param recId
     */
    private void executeApPaySettle(Long recId,Set<Long> payIds) {
        // Rebuilds the settlements from this receipt's refund records, capping each one by what is
        // still unsettled on both bills. It then deletes the refund records.
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPaySettle(ArPaySettle) start");
        // settledate is loaded here as well, because a re-settlement inside the period keeps the
        // original date.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record",
                "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype,settledate", new QFilter[]{
                        new QFilter("recbillid", QCP.equals, recId),
                });
        // Without refund records there is nothing to rebuild or delete.
        if (refundRecords.length == 0) {
            return;
        }

        // Adjusts oldsettleamt on these same objects in memory. The loop below reads the adjusted
        // values when it sizes each settlement.
        handleOtherRefundRecordAndRepairCurrentRecords(refundRecords);

        // 按结算关系归集单据id
        Set<Long> apBillIds = new HashSet<>(1);
        Set<Long> arBillIds = new HashSet<>(1);
        Set<Long> payBillIds = new HashSet<>(1);

        for (DynamicObject refundRecord : refundRecords) {
            String settleRelation = refundRecord.getString("settlerelation");
            // Any relation other than appaysettle is treated as receivable-with-payment.
            if ("appaysettle".equals(settleRelation)) {
                apBillIds.add(refundRecord.getLong("finbillid"));
            }else {
                arBillIds.add(refundRecord.getLong("finbillid"));
            }
            payBillIds.add(refundRecord.getLong("paybillid"));
        }

        // 统一查询，减少load次数
        // 通过上游单据id获取未结算金额
        Map<Long, Long> finBillIdMap = new HashMap<>(refundRecords.length);
        // Maps each bill entry id to its unsettled amount. Detail entries and plan entries share
        // this map, since a refund record's financial entry id may name either.
        Map<Long, BigDecimal> finBillEntryIdToUnSettleAmt = new HashMap<>(8);
        // Each bill type is loaded only when at least one refund record uses it.
        if (apBillIds.size() > 0) {
            DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", "id,org,unsettleamt,unplansettleamt", new QFilter[]{new QFilter("id", QCP.in, apBillIds)});
            for (DynamicObject apBill : apBills) {
                long finBillId = apBill.getLong("id");
                // finBillIdMap is used only as an existence check for bills that still load.
                finBillIdMap.put(finBillId, finBillId);
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("unsettleamt");
                    // Zero amounts are not stored. An entry with zero left therefore looks the
                    // same as an unknown entry later, and both are skipped.
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                    }
                }
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                    }
                }
            }
        }
        if (arBillIds.size() > 0) {
            // Receivable bills use entry and e_unsettleamt, where payable bills use detailentry
            // and unsettleamt.
            DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", "id,org,e_unsettleamt,unplansettleamt", new QFilter[]{new QFilter("id", QCP.in, arBillIds)});
            for (DynamicObject arBill : arBills) {
                long finBillId = arBill.getLong("id");
                finBillIdMap.put(finBillId, finBillId);
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                    }
                }
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                    }
                }
            }
        }

        // 付款单行的未结算金额
        Map<Long, BigDecimal> payBillEntryIdToUnSettleAmt = new HashMap<>(8);
        // Payment entries with a zero unsettled amount are left out, as for the financial bills.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,e_unsettledamt", new QFilter[]{new QFilter("id", QCP.in, payBillIds)});
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    payBillEntryIdToUnSettleAmt.put(entry.getLong("id"), unSettleAmt);
                }
            }
        }

        // Groups the refund records by org, because each settle call is built for a single org.
        Map<Long, List<DynamicObject>> refundRecordGroupOrgMap = new HashMap<>(8);
        for (DynamicObject refundRecord : refundRecords) {
            // 按照组织归集退款记录
            List<DynamicObject> result = refundRecordGroupOrgMap.get(refundRecord.getLong("org.id"));
            // map内没有，新建
            if (result == null) {
                result = new ArrayList<>(1);
                result.add(refundRecord);
                refundRecordGroupOrgMap.put(refundRecord.getLong("org.id"), result);
            } else {
                // 有则直接添加
                result.add(refundRecord);
            }
        }

        // 分别按组织对待处理
        for (Map.Entry<Long, List<DynamicObject>> orgToRefundRecords : refundRecordGroupOrgMap.entrySet()) {
            // 按组织分批处理
            Long orgId = orgToRefundRecords.getKey();
            logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(ArPaySettle) orgid : " + orgId);
            // The org date is read once per org and decides whether the original settle date can
            // be kept.
            Date orgCurrentDate = getOrgCurrentDate(orgId);
            List<DynamicObject> records = orgToRefundRecords.getValue();
            // 应付与付款的结算
            List<SettleDetailParam> mainApDetailParam = new ArrayList<>(1);
            // 应收与付款的结算
            List<SettleDetailParam> mainArDetailParam = new ArrayList<>(1);
            // 应付与付款的结算
            List<SettleDetailParam> asstApToPayDetailParam = new ArrayList<>(1);
            // 应收与付款的结算
            List<SettleDetailParam> asstArToPayDetailParam = new ArrayList<>(1);

            // 应付与付款的结算
            List<SettleDetailParam> botpMainApDetailParam = new ArrayList<>(1);
            // 应收与付款的结算
            List<SettleDetailParam> botpMainArDetailParam = new ArrayList<>(1);
            // 应付与付款的结算
            List<SettleDetailParam> botpAsstApToPayDetailParam = new ArrayList<>(1);
            // 应收与付款的结算
            List<SettleDetailParam> botpAsstArToPayDetailParam = new ArrayList<>(1);

            // The unsettled amounts in both maps are reduced as records are handled. Records that
            // share an entry therefore compete for what is left, in load order.
            for (DynamicObject refundRecord : records) {
                // 恢复结算关系
                long recordId = refundRecord.getLong("id");
                String settleRelation = refundRecord.getString("settlerelation");
                long finBillId = refundRecord.getLong("finbillid");
                // The financial bill no longer loads, so this pair is not settled again.
                if (finBillIdMap.get(finBillId) == null) {
                    // 上游单据未查到，无需恢复结算
                    continue;
                }
                long finBillEntryId = refundRecord.getLong("finbillentryid");
                long payBillId = refundRecord.getLong("paybillid");
                long payBillEntryId = refundRecord.getLong("paybillentryid");
                BigDecimal oldSettleAmt = refundRecord.getBigDecimal("oldsettleamt");
                // A zero original amount, for example after the merge step cut it to zero, needs
                // no settlement.
                if (oldSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 有可能会为0不需要结算
                    continue;
                }

                BigDecimal finUnSettleAmt = finBillEntryIdToUnSettleAmt.get(finBillEntryId);
                BigDecimal payUnSettleAmt = payBillEntryIdToUnSettleAmt.get(payBillEntryId);

                // Settling needs an unsettled balance on both sides. A missing or zero balance on
                // either side skips the record.
                if (finUnSettleAmt == null || finUnSettleAmt.compareTo(BigDecimal.ZERO) == 0
                        || payUnSettleAmt == null || payUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                BigDecimal needSettleAmt;
                // Takes the smaller absolute balance of the two sides, then caps it at the
                // absolute original amount. Example: financial entry 300, payment entry 500,
                // original 400 gives 300.
                if (finUnSettleAmt.abs().compareTo(payUnSettleAmt.abs()) > 0) {
                    needSettleAmt = payUnSettleAmt.abs();
                }else {
                    needSettleAmt = finUnSettleAmt.abs();
                }

                if (needSettleAmt.compareTo(oldSettleAmt.abs()) > 0) {
                    needSettleAmt = oldSettleAmt.abs();
                }

                // Restores the original sign. An original of -400 with the example above gives
                // -300.
                needSettleAmt = needSettleAmt.multiply(new BigDecimal(oldSettleAmt.signum()));
                // 扣减已分配的未结算金额
                finBillEntryIdToUnSettleAmt.put(finBillEntryId,finUnSettleAmt.subtract(needSettleAmt));
                payBillEntryIdToUnSettleAmt.put(payBillEntryId,payUnSettleAmt.subtract(needSettleAmt));

                // 本方：应付/应收单
                SettleDetailParam mainParam = new SettleDetailParam(finBillId, finBillEntryId, needSettleAmt, true);
                //设置匹配record的id
                mainParam.setMatchFieldValue("matchId", recordId);
                mainParam.setMatchFieldValue("settletype", refundRecord.getString("settletype"));
                String autoSettleType = refundRecord.getString("autosettletype");
                mainParam.setMatchFieldValue("autosettletype", autoSettleType);

                // 结算日期未跨期时沿用原结算日期
                Date refundSettleDate = refundRecord.getDate("settledate");
                // The date is set only when the original settle date is not past the org's
                // business date. Otherwise no settledate match value is set.
                if (!isOverPeriod(refundSettleDate,orgCurrentDate)){
                    mainParam.setMatchFieldValue("settledate", refundSettleDate);
                }

                // 对方：付款单
                SettleDetailParam asstParam = new SettleDetailParam(payBillId, payBillEntryId, needSettleAmt, true);
                //设置匹配record的id
                asstParam.setMatchFieldValue("matchId", recordId);

                if ("appaysettle".equals(settleRelation)) {
                    // 通过组装结算信息恢复结算关系
                    if("1".equals(autoSettleType)){
                        // Records whose autosettletype is "1" go to separate lists that are
                        // settled with the BOTP flag on. All other records go to the plain lists.
                        botpMainApDetailParam.add(mainParam);
                        botpAsstApToPayDetailParam.add(asstParam);
                    }
                    else {
                        mainApDetailParam.add(mainParam);
                        asstApToPayDetailParam.add(asstParam);
                    }
                } else {
                    // 应收与付款的结算，本方金额取反
                    mainParam.setSettleAmt(needSettleAmt.negate());
                    // For receivables the main side is negated while the payment side is not. For
                    // example, 300 gives -300 on the receivable and 300 on the payment.
                    if("1".equals(autoSettleType)){
                        botpMainArDetailParam.add(mainParam);
                        botpAsstArToPayDetailParam.add(asstParam);
                    }
                    else {
                        mainArDetailParam.add(mainParam);
                        asstArToPayDetailParam.add(asstParam);
                    }
                }
            }

            // 结算
            if (botpMainApDetailParam.size() > 0 && botpAsstApToPayDetailParam.size() > 0) {
                // Each of the four batches runs only when both of its lists are non-empty. The
                // lists always grow in pairs, so their sizes are equal.
                logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, true, botpMainApDetailParam, botpAsstApToPayDetailParam);
                // The settle service is chosen by relation key, appaysettle here and arpaysettle
                // for the receivable batches.
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                service.assignSettle(param);
            }

            // 结算
            if (mainApDetailParam.size() > 0 && asstApToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(not botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, false, mainApDetailParam, asstApToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                service.assignSettle(param);
            }

            // 结算
            if (botpMainArDetailParam.size() > 0 && botpAsstArToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeArPaySettle(botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, true, botpMainArDetailParam, botpAsstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                service.assignSettle(param);
            }

            // 结算
            if (mainArDetailParam.size() > 0 && asstArToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeArPaySettle(not botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, false, mainArDetailParam, asstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                service.assignSettle(param);
            }
        }
        // Deletes every refund record loaded for the receipt, including those skipped above. Later
        // records saved by the merge step are kept unless they belong to this receipt.
        List<Long> refundRecordIds = Arrays.stream(refundRecords).map(refundRecord -> refundRecord.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete("ap_refundrenote_record", new QFilter[]{
                new QFilter("id", QCP.in, refundRecordIds)
        });
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPaySettle(ArPaySettle) end");
    }

    /**
     * 处理同一明细行与付款行存在多条退款记录的合并
     * @param refundRecords
     */
    private void handleOtherRefundRecordAndRepairCurrentRecords(DynamicObject[] refundRecords) {
        // For each pair of financial entry and payment entry in this batch, moves the batch's
        // refunded amount onto any later refund record of the same pair. It then reduces this
        // batch's original amounts by what those later records refunded.
        logger.info("CancelRefundAndRenoteNewExecutor.handleOtherRefundRecord start");
        Set<Long> finBillEntryIds = new HashSet<>(8);
        Set<Long> payBillEntryIds = new HashSet<>(8);
        // finBillEntryId+payBillEntryId:(refundAmt, 是否已遇到本次退款记录)
        Map<String, Tuple<BigDecimal, Boolean>> finPayRefundAmtMap = new HashMap<>(8);
        // These ids tell this batch's records apart from other refund records of the same pairs.
        Set<Long> refundRecordIds = new HashSet<>(8);
        // Sums oldsettleamt minus newsettleamt per pair. For example, old 1000 and new 600 give a
        // refund of 400.
        for (DynamicObject refundRecord : refundRecords) {
            refundRecordIds.add(refundRecord.getLong("id"));
            Long finBillEntryId = refundRecord.getLong("finbillentryid");
            finBillEntryIds.add(finBillEntryId);
            Long payBillEntryId = refundRecord.getLong("paybillentryid");
            payBillEntryIds.add(payBillEntryId);
            // 可能存在多次退款记录，所以汇总退款金额然后挨个合并
            String key = finBillEntryId.toString() + payBillEntryId.toString();
            Tuple<BigDecimal, Boolean> tuple = finPayRefundAmtMap.computeIfAbsent(key, v -> new Tuple<>(BigDecimal.ZERO,Boolean.FALSE));
            BigDecimal curRefundAmt = refundRecord.getBigDecimal("oldsettleamt").subtract(refundRecord.getBigDecimal("newsettleamt"));
            BigDecimal refundAmt = tuple.item1.add(curRefundAmt);
            // The flag starts as false and is set once this batch's record is reached in the
            // time-ordered scan.
            finPayRefundAmtMap.put(key,new Tuple<>(refundAmt,Boolean.FALSE));
        }

        // 查询同一明细行与付款行的全部退款记录，按创建时间排序
        DynamicObject[] recordArr = BusinessDataServiceHelper.load("ap_refundrenote_record", "id,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,createtime",
                new QFilter[]{
                        new QFilter("finbillentryid", QCP.in, finBillEntryIds),
                        new QFilter("paybillentryid",QCP.in,payBillEntryIds),
                }, "createtime");
        // Logs how many records this batch has and how many records the time-ordered query found
        // for the same entries.
        logger.info("CancelRefundAndRenoteNewExecutor.handleOtherRefundRecord: " + refundRecords.length + "," + recordArr.length);

        // The HashSet collects each changed later record once.
        Set<DynamicObject> saveRecords = new HashSet<>(1);
        // 后面的退款单记录，多个合并到一个上，需要反算
        Map<String, BigDecimal> behindRecordRefundAmtMap = new HashMap<>(8);
        // The records come in createtime order, so records before the first record of this batch
        // keep a false flag and are not changed.
        for (DynamicObject refundRecord : recordArr) {
            Long finBillEntryId = refundRecord.getLong("finbillentryid");
            finBillEntryIds.add(finBillEntryId);
            Long payBillEntryId = refundRecord.getLong("paybillentryid");
            payBillEntryIds.add(payBillEntryId);
            String key = finBillEntryId.toString() + payBillEntryId.toString();
            // Pairs that are not in this batch have no tuple and are skipped. This removes cross
            // pairs that the two separate id filters let through.
            Tuple<BigDecimal, Boolean> tuple = finPayRefundAmtMap.get(key);
            if (tuple != null) {
                long recordId = refundRecord.getLong("id");
                BigDecimal refundAmt = tuple.item1;

                // Reaching one of this batch's records flips the flag. Records after it count as
                // later records.
                if (refundRecordIds.contains(recordId)) {
                    // 标记已遇到本次的退款记录
                    finPayRefundAmtMap.put(key,new Tuple<>(refundAmt,Boolean.TRUE));
                }
                // 本次退款记录之后生成的记录
                else if (tuple.item2) {
                    // 累计后面记录的退款金额，用于反算本次记录
                    BigDecimal behindRecordRefundAmt = behindRecordRefundAmtMap.computeIfAbsent(key, v -> BigDecimal.ZERO);
                    // The later record's own refund is added to the running total for the pair.
                    BigDecimal curRefundAmt = refundRecord.getBigDecimal("oldsettleamt").subtract(refundRecord.getBigDecimal("newsettleamt"));
                    behindRecordRefundAmtMap.put(key,behindRecordRefundAmt.add(curRefundAmt));
                    // 将本次退款金额汇总到后面的退款记录
                    refundRecord.set("oldsettleamt",refundAmt.add(refundRecord.getBigDecimal("oldsettleamt")));
                    refundRecord.set("newsettleamt",refundAmt.add(refundRecord.getBigDecimal("newsettleamt")));
                    // Both amounts of the later record are raised by this batch's refund. Example:
                    // this batch refunded 400 and a later record had old 600 and new 500, so it
                    // becomes 1000 and 900.
                    saveRecords.add(refundRecord);
                }
            }
        }
        // 保存合并后的记录
        if (!saveRecords.isEmpty()) {
            // Only the later records are saved here. This batch's records are changed in memory
            // below and are deleted after re-settlement.
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
        // Runs only when at least one later record exists.
        if (behindRecordRefundAmtMap.size() > 0) {
            logger.info("CancelRefundAndRenoteNewExecutor.handleOtherRefundRecord.behindRecordRefundAmtMap " + behindRecordRefundAmtMap.size());
            // 从本次记录的原结算金额中扣减后面记录的退款金额
            for (DynamicObject refundRecord : refundRecords) {
                Long finBillEntryId = refundRecord.getLong("finbillentryid");
                Long payBillEntryId = refundRecord.getLong("paybillentryid");
                String key = finBillEntryId.toString() + payBillEntryId.toString();
                // Pairs without later records get a zero total, and the subtraction below leaves
                // their amount unchanged.
                BigDecimal behindRecordRefundAmt = behindRecordRefundAmtMap.computeIfAbsent(key, v -> BigDecimal.ZERO);
                BigDecimal oldSettleAmt = refundRecord.getBigDecimal("oldsettleamt");
                // Continuing the example, a later refund of 100 reduces this batch's original
                // amount of 1000 to 900, and the pair's total is cleared.
                if (oldSettleAmt.abs().compareTo(behindRecordRefundAmt.abs()) >= 0) {
                    refundRecord.set("oldsettleamt",oldSettleAmt.subtract(behindRecordRefundAmt));
                    // 将后面的金额已经抵消完了，清零
                    behindRecordRefundAmtMap.put(key,BigDecimal.ZERO);
                } else {
                    // When the later refund is larger, for example 100 against 60, the amount
                    // drops to 0 and the remaining 40 carries to the next record of this batch for
                    // the same pair.
                    refundRecord.set("oldsettleamt", BigDecimal.ZERO);
                    // 后面的重退单金额没有结算完，可以继续抵消前面重退单
                    behindRecordRefundAmtMap.put(key,behindRecordRefundAmt.subtract(oldSettleAmt));
                }
            }
        }
        logger.info("CancelRefundAndRenoteNewExecutor.handleOtherRefundRecord end");
    }

    /**
     * 构建结算参数
     * @param orgId
     * @param isRefundByBotp
     * @param mainParam
     * @param asstParam
     * @return
     */
    private AssignSettleParam buildAssignSettleParam(Long orgId, boolean isRefundByBotp, List<SettleDetailParam> mainParam, List<SettleDetailParam> asstParam) {
        // Every rebuilt settlement is an auto settlement matched by entry.
        AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
        param.setRefundAndRenote(true);
        // The match service is named by its fully qualified class name. It is expected to read the
        // matchId, settletype, autosettletype and settledate values set on the detail params.
        param.setMatchServiceClass("kd.fi.arapcommon.service.match.RefundAndRenoteSettleMatchService");
        // The BOTP flag follows the list the records were sorted into, by autosettletype "1".
        param.setRefundByBotp(isRefundByBotp);
        param.setMainDetailParamList(mainParam);
        param.setAsstDetailParamList(asstParam);
        return param;
    }

    /**
     * 回写付款申请单与应付、应收
     * @param cancelRefundAndRenoteParam
     */
    private void executeWriteBackFinOrApplyBill(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        // Writes the refunded amounts back to the source of each payment. Apply-bill sources go
        // through the payO2OService sync, and payable or receivable sources go through
        // RefundAndRenoteConfirmHelper.writeBackFinBill.
        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill start");
        // The payment ids are recomputed from the same param that cancel used.
        Set<Long> payIds = cancelRefundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());

        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype,billstatus,e_payableamt,e_refundamt",
                new QFilter[]{new QFilter("id", QCP.in, payIds)});
        // 1、按上游单据归集付款单
        Map<String, List<DynamicObject>> sourceBillTypeToPayBills = new HashMap<>(1);
        // Payments are grouped by source bill type. Source types other than the three handled
        // below get no write-back.
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            // Payments with no source bill type are left out of every group.
            if (!StringUtils.isEmpty(sourcebilltype)) {
                // map内没有新建
                List<DynamicObject> groupPayBills = sourceBillTypeToPayBills.get(sourcebilltype);
                if (groupPayBills == null) {
                    groupPayBills = new ArrayList<>(payBills.length);
                    groupPayBills.add(payBill);
                    sourceBillTypeToPayBills.put(sourcebilltype, groupPayBills);
                }
                // 有则直接添加
                else {
                    groupPayBills.add(payBill);
                }
            }
        }

        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill sourceBillTypeToPayBills.size = " + sourceBillTypeToPayBills.size());
        // 2、分别将付款单的结算金额反写到上游单据
        for (Map.Entry<String, List<DynamicObject>> entrySet : sourceBillTypeToPayBills.entrySet()) {
            String sourceBillType = entrySet.getKey();
            List<DynamicObject> value = entrySet.getValue();
            if ("ap_payapply".equals(sourceBillType)) {
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackApplyBill start");
                List<PayRefundEntryInfo> payInfos = cancelRefundAndRenoteParam.getPayInfos();
                // Maps each payment entry id to its refund amount. If an entry id repeats in the
                // param, the last amount is kept.
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                }

                List<Map<String, Object>> params = new ArrayList<>(8);
                for (DynamicObject payBill : value) {
                    // 需要查询出上游付款申请单所有被更新的表体
                    // 存在上游一行下游一行、上游一行下游多行，所以上游各表体会被更多次更新
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    // One sync row is built per payment entry, including entries without a refund,
                    // which send a refund of zero.
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>(6);
                        // 直接反写
                        param.put("sourcepk", entry.getLong("e_sourcebillid"));
                        param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                        param.put("operate", cancelRefundAndRenoteParam.getOperateKey());
                        param.put("issuccess", true);
                        param.put("payableamt", entry.getBigDecimal("e_payableamt"));
                        // The refund is sent negated. For example, a refund of 150 is sent as
                        // -150, because this cancels the refund.
                        param.put("refundamt", needSettleEntryMap.get(entry.getLong("id")) == null ? BigDecimal.ZERO : needSettleEntryMap.get(entry.getLong("id")).negate());
                        params.add(param);
                    }
                }
                // Every sync row of every apply-bill sourced payment goes in a single service
                // call.
                DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{params});
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackApplyBill end");
            }else if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackFinBill start");
                // Only the payments in this source type group.
                Set<Long> upFinPayBillIds = new HashSet<>(value.size());
                for (DynamicObject payBill : value) {
                    upFinPayBillIds.add(payBill.getLong("id"));
                }

                // 找出需要反写的行id
                List<PayRefundEntryInfo> payInfos = cancelRefundAndRenoteParam.getPayInfos();
                // All refunded payment entry ids are used, and the source mapping below is queried
                // with every payment id of the batch.
                Set<Long> payEntryIds = payInfos.stream().map(PayRefundEntryInfo::getEntryId).collect(Collectors.toSet());
                // 下游->上游
                Map<Long, Long> payEntryIdToFinEntryId = BOTPNewHelper.loadNearSourceRowIds("cas_paybill","entry",payIds.toArray(new Long[]{}),payEntryIds.toArray(new Long[]{}),sourceBillType);
                // 付款单行id->由退款金额计算的结算金额
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    // 有下推这个付款单
                    if (upFinPayBillIds.contains(payInfo.getPayId())) {
                        // Entries with no direct source row of this bill type are skipped, so only
                        // entries pushed from a payable or receivable are written back.
                        if (payEntryIdToFinEntryId.get(payInfo.getEntryId()) == null) {
                            continue;
                        }
                        needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                    }
                }
                // The false flag is passed as given. The refund amounts are not negated here,
                // unlike the apply-bill path.
                RefundAndRenoteConfirmHelper.writeBackFinBill(upFinPayBillIds, needSettleEntryMap,false);
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackFinBill end");
            }
        }
        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill end");
    }

    /**
     * 获取组织的应付当前日期，未设置时取启用日期，都没有时取当前时间
     * @param orgId
     * @return
     */
    private Date getOrgCurrentDate(long orgId){
        // Uses the org's payable current date, then its start date, then the system time, so the
        // caller never gets null.
        InitHelper init = new InitHelper(orgId, "ap_init");
        Date currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
        if (currentDate == null) {
            currentDate = new Date();
        }
        return currentDate;
    }

    /**
     * 是否穿过期间
     * @param settleRecordDate
     * @param currentDate
     * @return
     */
    private boolean isOverPeriod(Date settleRecordDate,Date currentDate){
        boolean isOverPeriod = false;
        // Returns true only when getDiffDays of the settle date and the current date is positive.
        // Zero, meaning the same day, counts as inside the period.
        if (DateUtils.getDiffDays(settleRecordDate, currentDate) > 0) {
            isOverPeriod = true;
        }
        return isOverPeriod;
    }

}
