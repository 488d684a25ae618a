/*
 * Undoes and redoes settlement for payment bills on the payable side, and keeps the locks on their
 * source payable and receivable bills in step. payUnSettle sorts settle records into four groups,
 * whole or partial by whether every record entry belongs to the given payment entries, and delete
 * or red reversal by a switch, voucher status and settle date, then undoes each group.
 * payRecSettle prunes the payment bills to the given entries, settles them against one receipt
 * bill, stamps the resulting date on related red records, reloads the bills and runs payment
 * self-settlement with that same date. writeBackFinBill shifts locked and unlocked amounts on the
 * source bill entries. No state is kept between calls; each method works on objects it loads or
 * receives.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * Has only static methods and no fields, so nothing is shared between calls; the public methods
 * run the private steps in a fixed order over objects they load or receive.
 */
public class RefundAndRenoteConfirmHelper {

    /**
     * 付款单反核销：将结算记录按整单/部分、删除/红冲分类后分别处理
     *
     * @param settleRecords 需要处理的结算记录
     * @param payEntryIds 需要处理的付款单分录Id
     */
    public static void payUnSettle(List<DynamicObject> settleRecords, Set<Long> payEntryIds) {
        // Sized to the input because every record lands here when none is partial or red-reversed;
        // the other lists start small, and capacities only affect growth.
        List<DynamicObject> wholeAndNeedDeleteRecords = new ArrayList<>(settleRecords.size());
        List<DynamicObject> wholeAndNeedRedRecords = new ArrayList<>(8);
        List<DynamicObject> partAndNeedDeleteRecords = new ArrayList<>(8);
        List<DynamicObject> partAndNeedRedRecords = new ArrayList<>(8);

        // Each record goes into exactly one of the four lists, so no record is handled by two
        // resolvers; each resolver returns at once when its list is empty.
        recordClassify(settleRecords, wholeAndNeedDeleteRecords, wholeAndNeedRedRecords, partAndNeedDeleteRecords, partAndNeedRedRecords, payEntryIds);

        // 整单删除、需要删除记录执行删除
        resolveWholeNeedDeleteRecord(wholeAndNeedDeleteRecords);
        // 整单删除、需要红冲记录执行红冲
        resolveWholeNeedRedRecord(wholeAndNeedRedRecords);
        // 部分删除、需要删除记录执行删除
        resolvePartNeedDeleteRecord(partAndNeedDeleteRecords,payEntryIds);
        // 部分删除、需要红冲记录执行红冲
        resolvePartNeedRedRecord(partAndNeedRedRecords,payEntryIds);

    }

    /**
     * 付款单与收款单结算，再进行付款单自结算
     *  1、按需要结算的分录金额进行付款单与收款单结算
     *  2、取结算记录的结算日期作为统一结算日期
     *  3、更新付款单红字结算记录的结算日期
     *  4、重新加载付款单进行自结算
     *
     * @param recId 收款单Id
     * @param payIds 付款单Id
     * @param payEntryIds 涉及的付款单分录Id
     * @param needSettleEntryMap 付款单分录需要结算的金额
     */
    public static Date payRecSettle(Long recId, Set<Long> payIds, Set<Long> payEntryIds, Map<Long, BigDecimal> needSettleEntryMap) {
        // Only payment bills whose payment type is flagged as partial payment are loaded, here and
        // in the reload after the red-record date update, so other bills take part in neither
        // settlement.
        QFilter[] payFilter = {new QFilter("id", "in", payIds),
                new QFilter("paymenttype.ispartpayment", "=", true)};
        DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
        // Drops in memory every entry whose id is not in payEntryIds, so the settle service sees
        // only this run's entries; bills left with no entries stay in the array.
        resolvePayBill(payEntryIds, payBills);
        // Overwrites each kept entry's e_unsettledamt with its requested amount before settling
        // against the receipt bill, so an entry requested at 100 is offered as 100 whatever its
        // stored balance.
        repairPayBillNeedPayRecSettleAmt(needSettleEntryMap, payBills);
        // Returns the primary keys the settle service put on the scheme; this may be null or empty
        // when nothing was settled.
        List<Object> settleRecordIds = resolvePayRecSettle(recId, payBills);

        // 统一按照当前结算记录日期进行处理
        Date globalSettleDate = new Date();
        // The current time is used when no pay–receipt record came back or none could be loaded;
        // otherwise a loaded record's settle date becomes the date stamped on the red records and
        // the self-settle records.
        if (settleRecordIds != null && settleRecordIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", settleRecordIds);
            // Loads only id and settledate, since only the date is read.
            DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate", new QFilter[]{filter});
            if (payRecSettleRecords.length > 0) {
                // With several records, whichever the load returns first supplies the date.
                globalSettleDate = payRecSettleRecords[0].getDate("settledate");
            }
        }

        // 同步付款单红字结算记录的结算日期后重新加载付款单
        updateApPayRedSettleRecordSettleDate(payBills, globalSettleDate);
        // Reloads with the same filter because the array above was pruned and its unsettled
        // amounts overwritten in memory; the fresh copy supplies stored e_settledamt values and is
        // pruned again to the same entries.
        payBills = PayBillHandleHelper.loadPay(payFilter);
        resolvePayBill(payEntryIds, payBills);
        // Self-settles only what the pay–receipt step left: requested 100 with e_settledamt 60
        // after the reload gives e_unsettledamt 40.
        repairPayBillNeedPaySelfSettleAmt(needSettleEntryMap, payBills);
        // The self-settle records get globalSettleDate too, so all records of one call share a
        // date, which is also returned to the caller.
        resolvePaySelf(payBills, globalSettleDate);
        return globalSettleDate;
    }

    /**
     * 按付款单分录回写源头应付、应收单的锁定金额
     *
     * @param payIds 付款单Id
     * @param needSettleEntryMap 付款单分录需要结算的金额
     * @param isConfirm true 减少锁定金额，false 增加锁定金额
     */
    public static void writeBackFinBill(Set<Long> payIds, Map<Long, BigDecimal> needSettleEntryMap, boolean isConfirm){
        // Loads only entry ids and their source bill and entry ids, which is all the later steps
        // read from the payment bills.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid",
                new QFilter[]{new QFilter("id", "in", payIds)});
        // The key set is a live view of the map; the steps below only read it, so the map's keys
        // decide which payment entries are processed.
        Set<Long> payEntryIds = needSettleEntryMap.keySet();
        Set<Long> sourceIds = new HashSet<>(8);
        // Prunes the payment bills to those entries and collects their source bill ids into
        // sourceIds.
        resolvePayBillEntry(payBills, payEntryIds, sourceIds);
        // The same source ids are looked up as payable bills here and as receivable bills next;
        // each step loads only its own bill type and skips entries whose source it did not find.
        resolveApBillDispose(payBills, needSettleEntryMap, payEntryIds, sourceIds, isConfirm);
        resolveArBillDispose(payBills, needSettleEntryMap, payEntryIds, sourceIds, isConfirm);
    }

    /**
     * Removes, in memory only, every entry whose id is not in payEntryIds; nothing is saved here,
     * and the caller hands the pruned bills straight to a settle call.
     */
    private static void resolvePayBill(Set<Long> payEntryIds, DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                if (!payEntryIds.contains(entryId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Sets e_unsettledamt on every remaining entry to the amount mapped for its id; it runs after
     * resolvePayBill, so only requested entries are touched.
     */
    private static void repairPayBillNeedPayRecSettleAmt(Map<Long, BigDecimal> needSettleEntryMap, DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                entry.set("e_unsettledamt",needSettleEntryMap.get(entryId));
            }
        }
    }

    /**
     * Computes the self-settle amount as requested amount minus the entry's e_settledamt; it runs
     * on the bills reloaded after the pay–receipt settle, so e_settledamt is the stored value at
     * that point.
     */
    private static void repairPayBillNeedPaySelfSettleAmt(Map<Long, BigDecimal> needSettleEntryMap, DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                entry.set("e_unsettledamt",needSettleEntryMap.get(entryId).subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    /**
     * Loads the receipt bill only if its receiving type is flagged as partial receivable, settles
     * the given payment bills against it with the pay–receipt settle service, and returns the
     * record ids that service reports on the scheme.
     */
    private static List<Object> resolvePayRecSettle(Long recId, DynamicObject[] payBills) {
        QFilter[] recFilter = {new QFilter("id", "=", recId),
                new QFilter("receivingtype.ispartreceivable", "=", true)};
        DynamicObject[] recBills = RecBillHandlerHelper.loadRec(recFilter);
        // Scheme flags: settle rather than unsettle, manual, and unsettle-by-return;
        // self-settlement uses the same three.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.PAYRECSETTLE.getValue());
        service.settle(payBills, recBills, scheme, SettleTypeEnum.AUTO.getValue());
        List<Object> settleRecordIds = scheme.getRecordPks();
        return settleRecordIds;
    }

    /**
     * Finds AP–payment and AR–payment settle records that involve these payment bills and are
     * flagged iswrittenoff but not hadwrittenoff, sets their settle date to globalSettleDate and
     * saves them; nothing is saved when none match.
     */
    private static void updateApPayRedSettleRecordSettleDate(DynamicObject[] payBills, Date globalSettleDate) {
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        // Ids of the bills passed in, used both in the filter and as the bill ids given to the
        // query helper.
        List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id")).collect(Collectors.toList());
        filter.and("entry.billid", "in", payBillIds);
        filter.and("iswrittenoff", "=", true).and("hadwrittenoff", "=", false);
        DynamicObject[] apPayRedSettleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                "id,settledate", "cas_paybill", payBillIds.toArray(), filter);
        if (apPayRedSettleRecords.length > 0) {
            for (DynamicObject apPayRedSettleRecord : apPayRedSettleRecords) {
                apPayRedSettleRecord.set("settledate", globalSettleDate);
            }
            SaveServiceHelper.save(apPayRedSettleRecords);
        }
    }

    /**
     * Settles the payment bills against themselves by passing the same array as both sides, then
     * stamps globalSettleDate on the returned records and saves them when there are any.
     */
    private static void resolvePaySelf(DynamicObject[] payBills, Date globalSettleDate) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.PAYSELF.getValue());
        service.settle(payBills, payBills, scheme, SettleTypeEnum.AUTO.getValue());
        List<Object> paySelfSettleRecordPks = scheme.getRecordPks();
        if (paySelfSettleRecordPks != null && paySelfSettleRecordPks.size() > 0){
            DynamicObject[] paySelfSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate",
                    new QFilter[]{new QFilter("id", "in", paySelfSettleRecordPks)});
            for (DynamicObject paySelfSettleRecord : paySelfSettleRecords) {
                paySelfSettleRecord.set("settledate", globalSettleDate);
            }
            SaveServiceHelper.save(paySelfSettleRecords);
        }
    }

    /**
     * Undoes whole records without any red record: they are grouped by the key classfySettleRecord
     * returns, and each group goes to the settle service chosen by that key, with
     * unsettle-by-return set.
     */
    private static void resolveWholeNeedDeleteRecord(List<DynamicObject> wholeAndNeedDeleteRecords) {
        if (wholeAndNeedDeleteRecords.size() == 0) {
            return;
        }
        DynamicObject[] settleRecords = wholeAndNeedDeleteRecords.toArray(new DynamicObject[0]);
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : map.entrySet()) {
            AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
            UnSettleParam param = new UnSettleParam();
            param.setUnSettleByReturn(true);
            settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
        }
    }

    /**
     * Reverses whole records with red copies: pushes red settle records from the originals, saves,
     * submits and audits them, flags the originals and all their entries as hadwrittenoff, then
     * unsettles the originals with the red-record flag set.
     */
    private static void resolveWholeNeedRedRecord(List<DynamicObject> wholeAndNeedUpdateRecords) {
        if (wholeAndNeedUpdateRecords.size() == 0) {
            return;
        }
        DynamicObject[] settleRecords = wholeAndNeedUpdateRecords.toArray(new DynamicObject[0]);
        List<Long> resultIds = Arrays.stream(settleRecords).map(result -> result.getLong("id")).collect(Collectors.toList());
        String apSettleRecordRedRuleId = "733772355079280640";
        // Pushes red settle records from these ids with the fixed id held in
        // apSettleRecordRedRuleId; the loaded text is the failure message handed to the helper.
        List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord",
                apSettleRecordRedRuleId, resultIds, ResManager.loadKDString("结算记录红冲失败。", "ApPaySettleApi_0", "fi-ap-mservice"));
        OperateOption option = OperateOption.create();
        // The same option, with mutex_writeback set to false, goes to save, submit and audit.
        option.setVariableValue("mutex_writeback","false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]),option);
        OperationHelper.assertResult(saveResult);
        // Each step acts only on the primary keys the previous one reported as successful, and
        // each result goes through OperationHelper.assertResult before the next step.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(),option);
        OperationHelper.assertResult(submitResult);
        //结算记录自动审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(),option);
        OperationHelper.assertResult(auditResult);
        // The originals are flagged only after the red records have gone through save, submit and
        // audit.
        for (DynamicObject record : wholeAndNeedUpdateRecords) {
            record.set("hadwrittenoff", 1);
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                entry.set("e_hadwrittenoff", 1);
            }
        }
        // settleRecords holds the same objects as the list, so the flags set above are what update
        // writes.
        SaveServiceHelper.update(settleRecords);

        // Grouped and dispatched as in the delete path, but with setRedSettleRecord(true) on the
        // parameters.
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : map.entrySet()) {
            AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
            UnSettleParam param = new UnSettleParam();
            param.setUnSettleByReturn(true);
            param.setRedSettleRecord(true);
            settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
        }
    }

    /**
     * Partial records that are removed rather than reversed: the payment's share is unsettled from
     * a pruned working set, and what remains of each record is written back from a copy taken
     * before pruning.
     */
    private static void resolvePartNeedDeleteRecord(List<DynamicObject> partAndNeedDeleteRecords,Set<Long> payEntryIds) {
        if (partAndNeedDeleteRecords.size() == 0) {
            return;
        }
        List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedDeleteRecords.size());
        // Copies are taken before any entry is pruned or header total rewritten, so each copy
        // starts with the full entries and original totals.
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partAndNeedDeleteRecords) {
            partRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }
        // 去掉不属于本次付款分录且未红冲的核销分录
        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillEntryId = entry.getLong("billentryid");
                // Keeps entries of this payment plus entries already hadwrittenoff; drops entries
                // of other payments that are not yet red-reversed.
                if (!payEntryIds.contains(asstBillEntryId) && !entry.getBoolean("e_hadwrittenoff")) {
                    iterator.remove();
                }
            }
        }
        // 后续更新结算记录头金额
        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // Each header total becomes the kept entries' sum with the sign of the old header: old
            // totalsettleamt -300 with kept entries summing 120 gives -120, and an old header of
            // zero gives zero whatever the entries add up to; localtotalsettleamt and swappl
            // follow the same rule.
            partRecord.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
        // 进行逆核销
        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            List<SettleRecordVO> srList = new ArrayList<>(1);
            List<SettleRecordEntryVO> entryVOList = new ArrayList<>(1);
            // Each record is converted and unsettled on its own: the main-bill side goes to the
            // payable handler when the relation is APPAYSETTLE and to the receivable handler
            // otherwise, then the payment side is handled through the record's entries.
            SettleRecordVO settleRecordVO = SettleServiceHelper.converDyn2VO(partRecord);
            srList.add(settleRecordVO);
            entryVOList.addAll(settleRecordVO.getEntrys());
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(false);
            scheme.setUnSettleByReturn(true);
            // Manual and scheme flags follow the record's settle type: MANUAL sets manual, MATCH
            // sets scheme settle, any other type sets neither.
            scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(settleRecordVO.getSettleType()));
            scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(settleRecordVO.getSettleType()));
            if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRecordVO.getSettleRela())) {
                FinApBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            } else {
                FinArBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            }
            PayBillHandleHelper.disposeByAsstBill(entryVOList, scheme);
        }
        // 副本中去掉已反核销的分录，保留其余分录
        for (DynamicObject partRecord : partRecordsTemp) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillEntryId = entry.getLong("billentryid");
                // Complement of the working set for unflagged entries: this payment's entries that
                // are not hadwrittenoff go, other payments' entries stay, and hadwrittenoff
                // entries stay in both. With A (this payment, 100) and B (another, 200) under
                // header 300, A is unsettled and the copy is written back with B and header 200.
                if (payEntryIds.contains(asstBillEntryId) && !entry.getBoolean("e_hadwrittenoff")) {
                    iterator.remove();
                }
            }
        }
        // 后续更新结算记录头金额
        for (DynamicObject partRecord : partRecordsTemp) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // Same header rule, measured against the signs of the copy's original header totals.
            partRecord.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
        // 以剩余分录更新结算记录
        SettleRecordOpHelper.updateSettleRecord(partRecordsTemp.toArray(new DynamicObject[0]));
    }

    /**
     * Partial records reversed with red copies: this payment's entries are unsettled, red records
     * are pushed for the whole records and cut down to this payment's entries, then saved,
     * submitted and audited, and finally the copies get their entry flags and are updated.
     */
    private static void resolvePartNeedRedRecord(List<DynamicObject> partAndNeedRedRecords,Set<Long> payEntryIds) {
        if (partAndNeedRedRecords.size() == 0) {
            return;
        }
        List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedRedRecords.size());
        // Only the copies, which keep the full entry lists, are written at the end, so the
        // hadwrittenoff checks below see every entry of each record.
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partAndNeedRedRecords) {
            partRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }
        // 只保留属于本次付款分录的核销分录
        List<Long> resultPks = new ArrayList<>(partAndNeedRedRecords.size());
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            // Ids of all partial records, collected while pruning, are what the red push is given.
            resultPks.add(partRecord.getLong("id"));
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillEntryId = entry.getLong("billentryid");
                // Unlike the delete path, this payment's entries are kept whether or not they are
                // already hadwrittenoff, and every other entry is dropped.
                if (!payEntryIds.contains(asstBillEntryId)) {
                    iterator.remove();
                }
            }
        }
        // 后续更新结算记录头金额
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // Header totals become the kept entries' sum with the old header sign, as in the
            // delete path.
            partRecord.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }

        // 按保留的分录进行逆核销
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            List<SettleRecordVO> srList = new ArrayList<>(1);
            List<SettleRecordEntryVO> entryVOList = new ArrayList<>(1);
            SettleRecordVO settleRecordVO = SettleServiceHelper.converDyn2VO(partRecord);
            srList.add(settleRecordVO);
            entryVOList.addAll(settleRecordVO.getEntrys());
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(false);
            scheme.setUnSettleByReturn(true);
            scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(settleRecordVO.getSettleType()));
            scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(settleRecordVO.getSettleType()));
            // Same per-record unsettle as the delete path: relation APPAYSETTLE goes to the
            // payable handler, anything else to the receivable one.
            if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRecordVO.getSettleRela())) {
                FinApBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            } else {
                FinArBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            }
            PayBillHandleHelper.disposeByAsstBill(entryVOList, scheme);
        }

        // The push is given only ids, so the red records it returns are cut down below to this
        // payment's entries before they are saved.
        List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord",
                "733772355079280640", resultPks, ResManager.loadKDString("结算记录红冲失败。", "ApPaySettleApi_0", "fi-ap-mservice"));

        for (DynamicObject redSettleRecord : redSettleRecords) {
            DynamicObjectCollection entries = redSettleRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillEntryId = entry.getLong("billentryid");
                if (!payEntryIds.contains(asstBillEntryId)) {
                    iterator.remove();
                }
            }
        }
        // 后续更新结算记录头金额
        for (DynamicObject redSettleRecord : redSettleRecords) {
            DynamicObjectCollection entries = redSettleRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // Red header totals keep the sign each pushed red header carries, with the magnitude
            // of its kept entries' sum.
            redSettleRecord.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(redSettleRecord.getBigDecimal("totalsettleamt").signum())));
            redSettleRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(redSettleRecord.getBigDecimal("localtotalsettleamt").signum())));
            redSettleRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(redSettleRecord.getBigDecimal("swappl").signum())));
        }

        // 生成红字记录并自动审核
        OperateOption option = OperateOption.create();
        // Same save, submit and audit chain as the whole-record path, each step on the previous
        // step's successful keys and each result asserted.
        option.setVariableValue("mutex_writeback","false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]),option);
        OperationHelper.assertResult(saveResult);
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(),option);
        OperationHelper.assertResult(submitResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(),option);
        OperationHelper.assertResult(auditResult);

        // 标记已红冲分录，全部分录已红冲时标记整单已红冲
        for (DynamicObject record : partRecordsTemp) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long asstBillEntryId = entry.getLong("billentryid");
                // Flags only this payment's entries that are not yet hadwrittenoff; entries
                // already flagged keep their value.
                if (payEntryIds.contains(asstBillEntryId) && !entry.getBoolean("e_hadwrittenoff")) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
            // The header is flagged only when every entry, other payments' included, is now
            // hadwrittenoff, so an unflagged entry of another payment leaves it unflagged; a
            // record with no entries is flagged.
            boolean isAllHadWrittenOff = true;
            for (DynamicObject entry : entries) {
                boolean isHadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                if (!isHadWrittenOff) {
                    isAllHadWrittenOff = false;
                }
            }
            if (isAllHadWrittenOff) {
                record.set("hadwrittenoff", 1);
            }

        }
        // Update writes the copies, which still hold the full entry lists and original header
        // totals.
        SaveServiceHelper.update(partRecordsTemp.toArray(new DynamicObject[0]));
    }

    /**
     * A record is whole when every entry's billentryid is in payEntryIds, and also when it has no
     * entries; one foreign entry makes it partial. It is red-reversed when the
     * isRedAllSettleRecord switch is on, when it is vouchered, or when DateUtils.getDiffDays from
     * its settle date to the org's current AP date is positive; otherwise it is deleted.
     */
    private static void recordClassify(List<DynamicObject> settleRecords, List<DynamicObject> wholeAndNeedDeleteRecords, List<DynamicObject> wholeAndNeedRedRecords, List<DynamicObject> partAndNeedDeleteRecords, List<DynamicObject> partAndNeedRedRecords, Set<Long> payEntryIds) {
        // Caches each org's current AP date so an InitHelper is built at most once per org for the
        // whole list.
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        for (DynamicObject result : settleRecords) {
            boolean isWhole = true;
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long asstBillEntryId = entry.getLong("billentryid");
                if (!payEntryIds.contains(asstBillEntryId)) {
                    isWhole = false;
                    break;
                }
            }
            long orgId = result.getLong("org.id");
            Date date = currentDateMap.get(orgId);
            Date currentDate;
            if (date != null) {
                currentDate = date;
            } else {
                InitHelper init = new InitHelper(orgId, "ap_init");
                // Uses the current date from ap_init for the org and falls back to its start date
                // when no current date is set.
                currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                currentDateMap.put(orgId, currentDate);
            }
            if (redAllSettleRecord) {
                if (isWhole) {
                    wholeAndNeedRedRecords.add(result);
                } else {
                    partAndNeedRedRecords.add(result);
                }
            } else if (result.getBoolean("isvoucher") || DateUtils.getDiffDays(result.getDate("settledate"), currentDate) > 0) {
                if (isWhole) {
                    wholeAndNeedRedRecords.add(result);
                } else {
                    partAndNeedRedRecords.add(result);
                }
            } else if (isWhole) {
                wholeAndNeedDeleteRecords.add(result);
            } else {
                partAndNeedDeleteRecords.add(result);
            }
        }
    }

    /**
     * Prunes entries to payEntryIds and adds each kept entry's source bill id to sourceIds, where
     * repeats collapse.
     */
    private static void resolvePayBillEntry(DynamicObject[] payBills, Set<Long> payEntryIds, Set<Long> sourceIds) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                if (!payEntryIds.contains(entryId)) {
                    iterator.remove();
                } else {
                    sourceIds.add(entry.getLong("e_sourcebillid"));
                }
            }
        }
    }

    /**
     * Loads the payable bills among sourceIds with the lock write-back selectors and returns
     * without saving when none exist; otherwise it adjusts each matching source entry, records the
     * change per payment entry, hands the map to the write-back helper and saves every loaded
     * bill, changed or not.
     */
    private static void resolveApBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap, Set<Long> payEntryIds, Set<Long> sourceIds, boolean isConfirm) {
        List<String> disposeSelectors = FinApBillHandleHelper.getLockWBSelector();
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", disposeSelectors), new QFilter[]{new QFilter("id", "in", sourceIds.toArray())});
        if (apBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> apBillMap = new HashMap<>(8);
        Map<Long, DynamicObject> apBillEntryMap = new HashMap<>(8);
        // Each bill's entries are indexed and adjusted by its own org's settle parameter, read once
        // per org. A value of 1 means detail entries; any other value means plan entries.
        Map<Long, Integer> settleParams = new HashMap<>(8);
        for (DynamicObject apBill : apBills) {
            apBillMap.put(apBill.getLong("id"), apBill);
            if (settleParams.computeIfAbsent(apBill.getLong("org.id"), ArApHelper::getApSettleParam) == 1) {
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    apBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    apBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        Map<Long, DisposerInfo> srcWriteBackFinApMap = new HashMap<>(64);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject apBill = apBillMap.get(sourceId);
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                // Skips entries whose source is not a loaded payable bill and entries with a zero
                // amount, so they get neither a balance change nor a DisposerInfo.
                if (apBill == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (settleParams.get(apBill.getLong("org.id")) == 1) {
                    DynamicObject detailEntry = apBillEntryMap.get(sourceEntryId);
                    BigDecimal priceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                    // The amount takes the sign of the source entry's price-tax total: 50
                    // requested against e_pricetaxtotal -200 becomes -50, and against a total of
                    // zero becomes zero.
                    disposeAmt = disposeAmt.abs().multiply(new BigDecimal(priceTaxTotal.signum()));
                    // Confirm moves the amount from locked to unlocked, otherwise back: with
                    // lockedamt 80, unlockamt 120 and amount 50, confirm gives 30 and 170, and the
                    // other direction gives 130 and 70.
                    if (isConfirm) {
                        detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").subtract(disposeAmt));
                        detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").add(disposeAmt));
                    } else {
                        detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(disposeAmt));
                        detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(disposeAmt));
                    }
                } else {
                    DynamicObject planEntry = apBillEntryMap.get(sourceEntryId);
                    BigDecimal priceTaxTotal = planEntry.getBigDecimal("planpricetax");
                    // Same sign rule on plan entries, using planpricetax.
                    disposeAmt = disposeAmt.abs().multiply(new BigDecimal(priceTaxTotal.signum()));
                    if (isConfirm) {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
                    } else {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(disposeAmt));
                    }
                }
                // Keyed by payment entry id, so each payment entry contributes one signed amount
                // for its source bill and entry.
                DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
                srcWriteBackFinApMap.put(entryId, info);
            }
        }
        // Confirm uses the inverse write-back and the other direction the direct write-back, both
        // over the same source ids and map.
        if (isConfirm) {
            FinApLockWBServiceHelper.inverseWriteBack(sourceIds, srcWriteBackFinApMap);
        } else {
            FinApLockWBServiceHelper.directWriteBack(sourceIds, srcWriteBackFinApMap);
        }
        SaveServiceHelper.save(apBillMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Receivable counterpart of the payable step: same loading, indexing, skipping and save, but
     * detail entries live under entry with e_-prefixed lock fields, and the amount is negated
     * instead of signed by a source total.
     */
    private static void resolveArBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap, Set<Long> payEntryIds, Set<Long> sourceIds, boolean isConfirm) {
        List<String> disposeSelectors = FinArBillHandleHelper.getLockWBSelector();
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", disposeSelectors), new QFilter[]{new QFilter("id", "in", sourceIds.toArray())});
        if (arBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> arBillMap = new HashMap<>(8);
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(8);
        Map<Long, Integer> settleParams = new HashMap<>(8);
        for (DynamicObject arBill : arBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            Long orgId = arBill.getLong("org.id");
            // Entries are indexed, and adjusted below, by each bill's own org setting, read once per org.
            if (settleParams.computeIfAbsent(orgId, ArApHelper::getArSettleParam) == 1) {
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    arBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    arBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        Map<Long, DisposerInfo> srcWriteBackFinArMap = new HashMap<>(64);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject arBill = arBillMap.get(sourceId);
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                if (arBill == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Negated before use: requested 50 becomes -50, so on confirm e_lockedamt 80
                // becomes 130 and e_unlockamt 120 becomes 70, and the other direction gives 30 and
                // 170.
                disposeAmt = disposeAmt.negate();
                if (settleParams.get(arBill.getLong("org.id")) == 1) {
                    DynamicObject detailEntry = arBillEntryMap.get(sourceEntryId);
                    if (isConfirm) {
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").subtract(disposeAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").add(disposeAmt));
                    } else {
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(disposeAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(disposeAmt));
                    }
                } else {
                    DynamicObject planEntry = arBillEntryMap.get(sourceEntryId);
                    if (isConfirm) {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
                    } else {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(disposeAmt));
                    }
                }
                // Stores the negated amount, keyed by payment entry id, for the receivable
                // write-back helper.
                DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
                srcWriteBackFinArMap.put(entryId, info);
            }
        }
        // Same choice of write-back as the payable step, after which every loaded receivable bill
        // is saved.
        if (isConfirm) {
            FinArLockWBServiceHelper.inverseWriteBack(sourceIds, srcWriteBackFinArMap);
        } else {
            FinArLockWBServiceHelper.directWriteBack(sourceIds, srcWriteBackFinArMap);
        }
        SaveServiceHelper.save(arBillMap.values().toArray(new DynamicObject[0]));
    }

}
