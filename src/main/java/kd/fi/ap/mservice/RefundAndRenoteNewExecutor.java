/*
 * Reverses and redoes the settlements between payment bills and payable or receivable bills once
 * refund amounts are confirmed against a receipt bill. confirm locks the payment bills and returns
 * if refund records already link them to the receipt. Otherwise it runs four steps in a fixed
 * order. It unsettles the settle records that touch refunded payment entries and snapshots them as
 * refund records under a new batch id. It then settles the payment entries against the receipt and
 * resettles the financial bills from that batch against what is left. Last, it writes back to the
 * payment bills' source apply or financial bills. Two instance fields carry state between steps:
 * batchId, set while unsettling, and globalSetleDate, which is stamped onto the settle records
 * created during resettlement.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.RefundAndRenoteFreezeService;

public class RefundAndRenoteNewExecutor {
    private static final Log logger = LogFactory.getLog(RefundAndRenoteNewExecutor.class);
    /**
     * Zero means this run inserted no refund records, which makes executeApPaySettle return at
     * once. Only insertRefundRecord assigns it, with the batch id shared by every refund record it
     * saves.
     */
    private Long batchId = 0L;
    /**
     * Date returned by the receipt settlement step; executeApPaySettle writes it into settledate
     * of every settle record that its assignSettle calls create.
     */
    private Date globalSetleDate;
    /**
     * the confirm execute
     * @param refundAndRenoteParam
     */
    public void confirm(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.confirm start");
        Long recBillId = refundAndRenoteParam.getRecId();
        // Duplicate pay ids collapse in the set, so a payment bill with several refunded entries
        // is locked and queried once.
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // The concurrency control on these payment bills is registered inside the transaction
        // before the duplicate check below, so the check and all the writes that follow run under
        // it.
        ConcurrencyCtrlUtil.addCtrlInTX("cas_paybill", "refundandrenoteconfirm", payIds, false);
        // Makes confirmation repeatable without effect: a refund record pairing any of these
        // payment bills with this receipt means the work was already done, and nothing is changed.
        boolean exists = QueryServiceHelper.exists("ap_refundrenote_record", new QFilter[]{new QFilter("paybillid", "in", payIds), new QFilter("recbillid", "=", recBillId)});
        if (exists) {
            logger.info("refundRecords is not null, return");
            return;
        }
        // The order matters. Unsettling first returns the old settled amounts to the payment
        // entries' unsettled balance, the receipt settlement then uses the refund amount, and
        // resettlement reads the balances left after both steps. Resettlement also depends on the
        // batchId and globalSetleDate set by the two calls before it.
        executeApPayUnSettle(refundAndRenoteParam);
        globalSetleDate = executePayRecSettle(refundAndRenoteParam);
        executeApPaySettle();
        executeWriteBackFinOrApplyBill(refundAndRenoteParam);
        logger.info("RefundAndRenoteNewExecutor.confirm end");
    }

    /**
     * execute apPayUnSettle
     * @param refundAndRenoteParam
     */
    private void executeApPayUnSettle(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) start");
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // Only open settle records are loaded, of the AP-payment and AR-payment relations, that
        // have an entry on one of these payment bills.
        List<DynamicObject> settleRecords = getSettleRecords(payIds);

        if (settleRecords.size() == 0) {
            return;
        }
        // Prunes the list in place, so it can become empty even though the query found rows; hence
        // the second size check.
        settleRecordRemove(settleRecords, refundAndRenoteParam.getPayInfos());
        if (settleRecords.size() == 0) {
            return;
        }
        // Saves one refund record per affected settlement line with its original settled amount
        // and sets this.batchId, both read later by executeApPaySettle.
        insertRefundRecord(settleRecords, refundAndRenoteParam.getRecId(), refundAndRenoteParam.getPayInfos());
        Set<Long> payEntryIds = new HashSet(8);

        // Only entries with a non-zero refund amount are unsettled and frozen. settleRecordRemove
        // and insertRefundRecord apply the same filter, so all three steps act on the same
        // entries.
        for(PayRefundEntryInfo payInfo : refundAndRenoteParam.getPayInfos()) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIds.add(entryId);
            }
        }

        RefundAndRenoteConfirmHelper.payUnSettle(settleRecords, payEntryIds);
        // The frozen set is a fresh copy of the entry ids, so the freeze service gets its own
        // collection rather than the set already passed to payUnSettle.
        AbstractFinApPrePayFreezeService service = new RefundAndRenoteFreezeService();
        service.freeze(new HashSet(payEntryIds), true);
        logger.info("RefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) end");
    }

    /**
     * execute paybill do pay or rec
     * @param refundAndRenoteParam
     */
    private Date executePayRecSettle(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executePayRecSettle start");
        Long recId = refundAndRenoteParam.getRecId();
        List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
        // Unlike the unsettle step, entries with a zero refund amount are included here. If an
        // entry id repeats, the map keeps the last amount given for it.
        Set<Long> payIds = new HashSet<>(1);
        Set<Long> payEntryIds = new HashSet<>(8);
        Map<Long,BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for(PayRefundEntryInfo payInfo : payInfos) {
            payIds.add(payInfo.getPayId());
            payEntryIds.add(payInfo.getEntryId());
            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        // The returned date is kept in globalSetleDate by confirm and later stamped onto the
        // resettlement records.
        Date globalSettleDate = RefundAndRenoteConfirmHelper.payRecSettle(recId, payIds, payEntryIds, needSettleEntryMap);
        logger.info("RefundAndRenoteNewExecutor.executePayRecSettle end");
        return globalSettleDate;
    }

    /**
     * execute apPaySettle
     * a.执行正常的应收付款核销
     */
    private void executeApPaySettle() {
        logger.info("RefundAndRenoteNewExecutor.executeApPaySettle(executeArPaySettle) start");
        // Nothing was unsettled in this run, so there is nothing to resettle.
        if (batchId == 0L) {
            return;
        }
        // 1.根据批次ID获取退款与改签记录
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record", "org,settlerelation,finbillid,finbillentryid,"
                + "paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype", new QFilter[]{new QFilter("batchid", "=", batchId)});
        if (refundRecords.length == 0) {
            return;
        }

        Set<Long> apBillIds = new HashSet<>(1);
        Set<Long> arBillIds = new HashSet<>(1);
        Set<Long> payBillIds = new HashSet<>(1);
        // Financial bill ids are split by relation. Any relation other than appaysettle is treated
        // as receivable, which matches the two relations getSettleRecords loads.
        for (DynamicObject refundRecord : refundRecords) {
            String settleRelation = refundRecord.getString("settlerelation");
            if ("appaysettle".equals(settleRelation)) {
                apBillIds.add(refundRecord.getLong("finbillid"));
            } else {
                arBillIds.add(refundRecord.getLong("finbillid"));
            }
            payBillIds.add(refundRecord.getLong("paybillid"));
        }

        // 3.遍历数据，计算金额
        // 3.1 获取应付单分录的未核销金额
        Map<Long, BigDecimal> finBillEntryIdToUnSettleAmt = new HashMap<>(8);
        if (apBillIds.size() > 0) {
            DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", "id,org,unsettleamt,unplansettleamt",
                    new QFilter[]{new QFilter("id", "in", apBillIds)});
            for (DynamicObject apBill : apBills) {
                // 3.2 单据分录
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("unsettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                    }
                }
                // 3.3 计划分录
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                    }
                }
            }
        }
        // 4.3 获取应收单分录的未核销金额
        if (arBillIds.size() > 0) {
            // Receivable bills keep their detail balance in e_unsettleamt on the "entry"
            // collection, unlike payable bills, which use unsettleamt on "detailentry".
            DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill", "id,org,e_unsettleamt,unplansettleamt",
                    new QFilter[]{new QFilter("id", "in", arBillIds)});
            for (DynamicObject arBill : arBills) {
                // 3.2 单据分录
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                    }
                }
                // 3.3 计划分录
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                    }
                }
            }
        }

        // 3.4 获取相关付款单未核销金额
        Map<Long, BigDecimal> payBillEntryIdToUnSettleAmt = new HashMap<>(8);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,e_unsettledamt",
                new QFilter[]{new QFilter("id", "in", payBillIds)});
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    payBillEntryIdToUnSettleAmt.put(entry.getLong("id"), unSettleAmt);
                }
            }
        }
        // 4.计算应付核销明细的核销金额 = min(应付分录未核销余额, 付款分录未核销余额)
        for (DynamicObject refundRecord : refundRecords) {
            long finBillEntryId = refundRecord.getLong("finbillentryid");
            long payBillEntryId = refundRecord.getLong("paybillentryid");
            BigDecimal finUnSettleAmt = finBillEntryIdToUnSettleAmt.get(finBillEntryId);
            BigDecimal payUnSettleAmt = payBillEntryIdToUnSettleAmt.get(payBillEntryId);
            // Skipped records keep whatever newsettleamt they already had. The settlement loop
            // below skips a record only when that value is zero.
            if (finUnSettleAmt == null || payUnSettleAmt == null
                    || finUnSettleAmt.compareTo(BigDecimal.ZERO) == 0 || payUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal oldSettleAmt = refundRecord.getBigDecimal("oldsettleamt");

            BigDecimal newSettleAmt;
            if (finUnSettleAmt.abs().compareTo(payUnSettleAmt.abs()) > 0) {
                newSettleAmt = payUnSettleAmt.abs();
            } else {
                newSettleAmt = finUnSettleAmt.abs();
            }

            if (newSettleAmt.compareTo(oldSettleAmt.abs()) > 0) {
                newSettleAmt = oldSettleAmt.abs();
            }
            // Multiplying by signum restores the original direction, so an old amount of -400 with
            // an allocation of 300 stores -300.
            refundRecord.set("newsettleamt", newSettleAmt.multiply(new BigDecimal(oldSettleAmt.signum())));
            // 5.更新未核销余额
            finBillEntryIdToUnSettleAmt.put(finBillEntryId, finUnSettleAmt.subtract(newSettleAmt.multiply(new BigDecimal(finUnSettleAmt.signum()))));
            payBillEntryIdToUnSettleAmt.put(payBillEntryId, payUnSettleAmt.subtract(newSettleAmt.multiply(new BigDecimal(payUnSettleAmt.signum()))));
        }
        // The computed newsettleamt values are saved before any assignSettle call is made.
        SaveServiceHelper.save(refundRecords);

        // 5.核销
        // 5.1 分组
        Map<Long, List<DynamicObject>> refundRecordGroupOrgMap = new HashMap<>(8);
        for (DynamicObject refundRecord: refundRecords) {
            List<DynamicObject> result = refundRecordGroupOrgMap.get(refundRecord.getLong("org.id"));
            if (result == null) {
                result = new ArrayList<>(1);
                result.add(refundRecord);
                refundRecordGroupOrgMap.put(refundRecord.getLong("org.id"), result);
            } else {
                result.add(refundRecord);
            }
        }

        List<Object> settleRecordPks = new ArrayList<>(8);
        // 执行核销
        for (Map.Entry<Long, List<DynamicObject>> orgToRefundRecords : refundRecordGroupOrgMap.entrySet()) {
            Long orgId = orgToRefundRecords.getKey();
            logger.info("RefundAndRenoteNewExecutor executeApPaySettle(ArPaySettle) orgid : " + orgId);
            List<DynamicObject> records = orgToRefundRecords.getValue();
            // a.1构建settledetailparam参数
            // ap:财务应付,ar:财务应收
            // 调用分摊核销接口
            // 主单
            List<SettleDetailParam> mainApDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> mainArDetailParam = new ArrayList<>(1);

            List<SettleDetailParam> asstApToPayDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> asstArToPayDetailParam = new ArrayList<>(1);

            // 手动勾稽主单
            List<SettleDetailParam> botpMainApDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpMainArDetailParam = new ArrayList<>(1);

            // 手动勾稽相关单据
            List<SettleDetailParam> botpAsstApToPayDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpAsstArToPayDetailParam = new ArrayList<>(1);
            // Each record yields a main param for the financial entry and an asst param for the
            // payment entry. Both carry matchId equal to the record id, which pairs them for the
            // match service set in buildAssignSettleParam.
            for (DynamicObject refundRecord : records) {
                long recordId = refundRecord.getLong("id");
                String settleRelation = refundRecord.getString("settlerelation");
                long finBillId = refundRecord.getLong("finbillid");
                long finBillEntryId = refundRecord.getLong("finbillentryid");
                long payBillId = refundRecord.getLong("paybillid");
                long payBillEntryId = refundRecord.getLong("paybillentryid");
                BigDecimal needSettleAmt = refundRecord.getBigDecimal("newsettleamt");
                // Zero allocations produce no settlement lines, including records whose balances
                // ran out in the allocation loop.
                if (needSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 主单对象
                SettleDetailParam mainParam = new SettleDetailParam(finBillId, finBillEntryId, needSettleAmt, true);
                mainParam.setMatchFieldValue("matchId", recordId);
                mainParam.setMatchFieldValue("settletype", refundRecord.getString("settletype"));
                String autoSettleType = refundRecord.getString("autosettletype");
                mainParam.setMatchFieldValue("autosettletype",autoSettleType);

                SettleDetailParam asstParam = new SettleDetailParam(payBillId, payBillEntryId, needSettleAmt, true);
                asstParam.setMatchFieldValue("matchId", recordId);
                // a.2 ap(财务应付),ar(财务应收),
                if ("appaysettle".equals(settleRelation)) {
                    // botp 下推模式分两组主单
                    if ("1".equals(autoSettleType)) {
                        botpMainApDetailParam.add(mainParam);
                        botpAsstApToPayDetailParam.add(asstParam);

                    } else {
                        mainApDetailParam.add(mainParam);
                        asstApToPayDetailParam.add(asstParam);
                    }
                } else {
                    // ar&payment
                    // 应收单方案参数为负数，所以核销金额传正负金额
                    mainParam.setSettleAmt(needSettleAmt.negate());
                    if ("1".equals(autoSettleType)) {
                        botpMainArDetailParam.add(mainParam);
                        botpAsstArToPayDetailParam.add(asstParam);
                    } else {
                        mainArDetailParam.add(mainParam);
                        asstArToPayDetailParam.add(asstParam);
                    }
                }
            }
            // a.4 调用核销接口,构建assignsettlepm参数
            // 并调用接口
            if (botpMainApDetailParam.size() > 0 && botpAsstApToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeApPaySettle(botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, true, botpMainApDetailParam, botpAsstApToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                SettleResult settleResult = service.assignSettle(param);
                // The keys of the settle records created by each call are collected so that their
                // settle date can be overwritten after every org has been processed.
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }
            if (mainApDetailParam.size() > 0 && asstApToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeApPaySettle(not botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, false, mainApDetailParam, asstApToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }
            if (botpMainArDetailParam.size() > 0 && botpAsstArToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeArPaySettle(botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, true, botpMainArDetailParam, botpAsstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }
            if (mainArDetailParam.size() > 0 && asstArToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeArPaySettle(not botp)");
                AssignSettleParam param = buildAssignSettleParam(orgId, false, mainArDetailParam, asstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }
        }
        // Every settle record created by this step gets globalSetleDate as its settledate, so the
        // resettlement shares the receipt settlement's date.
        if (settleRecordPks.size() > 0) {
            DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate",
                    new QFilter[]{new QFilter("id", "in", settleRecordPks)});
            for (DynamicObject settleRecord : settleRecords) {
                settleRecord.set("settledate", globalSetleDate);
            }
            SaveServiceHelper.save(settleRecords);
        }

        logger.info("RefundAndRenoteNewExecutor.executeApPaySettle(executeArPaySettle) end");
    }

    /**
     * build assignSettleParam
     * @param orgId
     * @param isRefundByBotp
     * @param mainParam
     * @param asstParam
     * @return settleParam
     */
    private AssignSettleParam buildAssignSettleParam(Long orgId, boolean isRefundByBotp, List<SettleDetailParam> mainParam, List<SettleDetailParam> asstParam) {
        // Settlement is automatic and by entry. The refund-and-renote flag and the named match
        // service class make assignSettle pair lines through the matchId values set by the caller.
        AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
        param.setRefundAndRenote(true);// 退款改签标识
        param.setMatchServiceClass("kd.fi.arapcommon.service.match.RefundAndRenoteSettleMatchService");
        // True only for the groups built from records whose autosettletype is "1".
        param.setRefundByBotp(isRefundByBotp);

        param.setMainDetailParamList(mainParam);
        param.setAsstDetailParamList(asstParam);
        return param;
    }

    /**
     * write back bill execute
     * @param refundAndRenoteParam
     */
    private void executeWriteBackFinOrApplyBill(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill start");
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // Entry and header fields are loaded together. The payment bills are then grouped by
        // sourcebilltype, and only the ap_payapply, ap_finapbill and ar_finarbill groups are
        // written back; other source types are passed over.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid," +
                "sourcebilltype,billstatus,e_payableamt,e_refundamt", new QFilter[]{new QFilter("id", "in", payIds)});
        // 1. group by sourcebilltype
        Map<String, List<DynamicObject>> sourceBillTypeToPayBills = new HashMap<>(1);
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            List<DynamicObject> groupPayBills = sourceBillTypeToPayBills.get(sourcebilltype);
            if (groupPayBills == null) {
                groupPayBills = new ArrayList<>(payBills.length);
                groupPayBills.add(payBill);
                sourceBillTypeToPayBills.put(sourcebilltype, groupPayBills);
            } else {
                groupPayBills.add(payBill);
            }
        }

        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill sourceBillTypeToPayBills.size = " + sourceBillTypeToPayBills.size());
        for (Map.Entry<String, List<DynamicObject>> entrySet : sourceBillTypeToPayBills.entrySet()) {
            String sourceBillType = entrySet.getKey();
            List<DynamicObject> value = entrySet.getValue();
            if ("ap_payapply".equals(sourceBillType)) {
                logger.info("RefundAndRenoteNewExecutor.writeBackApplyBill start");
                List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
                // Refund amounts are keyed by payment entry id from the request, including zero
                // amounts.
                Map<Long,BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for(PayRefundEntryInfo payInfo : payInfos) {
                    needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                }
                List<Map<String, Object>> params = new ArrayList<>(8);
                for (DynamicObject payBill : value) {
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>(6);
                        param.put("sourcepk", entry.getLong("e_sourcebillid"));
                        param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                        // The operation sent depends only on the payment bill's billstatus: "I"
                        // sends refund, any other status sends renote.
                        param.put("operate", "I".equals(payBill.getString("billstatus")) ? "refund" : "renote");
                        param.put("issuccess", true);
                        param.put("payableamt", entry.getBigDecimal("e_payableamt"));
                        // Entries of these payment bills that are not in the request are reported
                        // with a refund amount of zero rather than omitted.
                        param.put("refundamt", needSettleEntryMap.get(entry.getLong("id")) == null ? BigDecimal.ZERO : needSettleEntryMap.get(entry.getLong("id")));
                        params.add(param);
                    }
                }
                // payO2OService
                DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{params});
                logger.info("RefundAndRenoteNewExecutor.writeBackApplyBill end");
            } else if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                logger.info("RefundAndRenoteNewExecutor.writeBackFinBill start");
                // 查询付款单和财务应收应付单的关联关系，根据NEAR勾稽

                // 获取本次付款单Id
                Set<Long> upFinPayBillIds = new HashSet<>(value.size());
                for (DynamicObject payBill : value) {
                    upFinPayBillIds.add(payBill.getLong("id"));
                }

                List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
                Set<Long> payEntryIds = payInfos.stream().map(PayRefundEntryInfo::getEntryId).collect(Collectors.toSet());
                // <付款单分录,财务应付单分录ID>
                Map<Long, Long> payEntryIdToFinEntryId = BOTPNewHelper.loadNearSourceRowIds("cas_paybill", "entry", payIds.toArray(new Long[0]), payEntryIds.toArray(new Long[0]), sourceBillType);
                Map<Long,BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                // An entry is written back only if its payment bill is in this group and it has a
                // near-source financial row; entries without such a link are left out of the map.
                for(PayRefundEntryInfo payInfo : payInfos) {
                    if (upFinPayBillIds.contains(payInfo.getPayId())) {
                        if (payEntryIdToFinEntryId.get(payInfo.getEntryId()) != null) {
                            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                        }
                    }
                }

                // The group's payment bill ids and the filtered refund amounts go to the helper
                // together, with the flag set to true.
                RefundAndRenoteConfirmHelper.writeBackFinBill(upFinPayBillIds, needSettleEntryMap, true);
                logger.info("RefundAndRenoteNewExecutor.writeBackFinBill end");
            }
        }
        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill end");
    }

    /**
     * insert refundandrenote record 插入退款与改签信息
     * @param settleRecords
     * @param recId
     * @param payInfos
     */
    private void insertRefundRecord(List<DynamicObject> settleRecords, Long recId, List<PayRefundEntryInfo> payInfos) {
        // The map serves as a set of refunded payment entry ids; only non-zero refund amounts
        // count.
        Map<Long,Long> payEntryIdExistMap = new HashMap<>(payInfos.size());
        for(PayRefundEntryInfo payInfo : payInfos) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIdExistMap.put(entryId, entryId);
            }
        }

        // One new id per call. Every record saved below carries it, and the field keeps it so
        // executeApPaySettle can reload exactly this batch.
        long batchId = ID.genLongId();
        this.batchId = batchId;
        Date currentDate = new Date();
        List<DynamicObject> refundRecords = new ArrayList<>(settleRecords.size());
        // Financial-side values come from the settle record header (mainbill ids, relation, types,
        // date), and payment-side values from each matching entry.
        for (DynamicObject settleRecord : settleRecords) {
            long orgId = settleRecord.getLong("org.id");
            long mainBillId = settleRecord.getLong("mainbillid");
            long mainBillEntryId = settleRecord.getLong("mainbillentryid");
            String settleRelation = settleRecord.getString("settlerelation");
            String settletype = settleRecord.getString("settletype");
            String autosettletype= settleRecord.getString("autosettletype");
            Date settleDate = settleRecord.getDate("settledate");
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstBillId = entry.getLong("billid");
                long asstBillEntryId = entry.getLong("billentryid");

                // Each entry on a refunded payment entry becomes its own refund record. A settle
                // record with two such entries yields two records with the same financial entry,
                // which the allocation loop later shares out.
                if (payEntryIdExistMap.get(asstBillEntryId) != null) {
                    DynamicObject refundRecord = BusinessDataServiceHelper.newDynamicObject("ap_refundrenote_record");
                    refundRecord.set("batchid", batchId);
                    refundRecord.set("org", orgId);
                    refundRecord.set("settlerelation", settleRelation);
                    refundRecord.set("finbillid", mainBillId);
                    refundRecord.set("finbillentryid", mainBillEntryId);
                    refundRecord.set("paybillid", asstBillId);
                    refundRecord.set("paybillentryid", asstBillEntryId);
                    refundRecord.set("recbillid", recId);
                    // oldsettleamt keeps the entry's settled amount with its sign; resettlement
                    // caps the new amount at its absolute value and reuses its sign.
                    refundRecord.set("oldsettleamt", entry.get("settleamt"));
                    refundRecord.set("settletype", settletype);
                    refundRecord.set("autosettletype", autosettletype);
                    refundRecord.set("createtime", currentDate);
                    refundRecord.set("settledate", settleDate);

                    refundRecords.add(refundRecord);
                }
            }
        }
        // All refund records of the batch are saved in one call, before payUnSettle runs.
        SaveServiceHelper.save(refundRecords.toArray(new DynamicObject[0]));
    }

    // 移除其他单据的分录核销记录
    private void settleRecordRemove(List<DynamicObject> settleRecords, List<PayRefundEntryInfo> payInfos) {
        // This is the same non-zero refund filter as in insertRefundRecord, so a record kept here
        // always yields at least one refund record there.
        Map<Long,Long> payEntryIdExistMap = new HashMap<>(payInfos.size());
        for(PayRefundEntryInfo payInfo : payInfos) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIdExistMap.put(entryId, entryId);
            }
        }

        Iterator<DynamicObject> iterator = settleRecords.iterator();
        while (iterator.hasNext()) {
            DynamicObject settleRecord = iterator.next();
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            boolean isExist = false;
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("billentryid");
                // A settle record is kept if any of its entries is on a refunded payment entry and
                // that entry is not marked e_hadwrittenoff.
                if (payEntryIdExistMap.get(entryId) != null && !entry.getBoolean("e_hadwrittenoff")) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // Removing through the iterator shrinks the caller's list in place during the
                // loop; the caller checks its size afterwards.
                iterator.remove();
            }
        }
    }

    /**
     * get settleRecords by payIds
     * @param payIds
     * @return settleRecords
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
        List<String> settleRelations = new ArrayList(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        // The query keeps AP-payment and AR-payment settlements that have an entry on one of the
        // payment bills and whose header is neither iswrittenoff nor hadwrittenoff.
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        filter.and("entry.billid", "in", payIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        // The field list covers the header and entry fields read by settleRecordRemove,
        // insertRefundRecord and the unsettle helper; the payment bill type and ids are passed
        // along with the filter.
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,"
                        + "exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,"
                        + "iswrittenoff,hadwrittenoff,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,"
                        + "entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt," +
                        "entry.localsettleamt,settletype",
                "cas_paybill", payIds.toArray(), filter);
        // The array is copied into a list because settleRecordRemove later removes elements from
        // it through an iterator.
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }
}
