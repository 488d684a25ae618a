/*
 * Decides whether a refund or re-issued note request against payment bills and one receipt bill
 * may proceed. validate parses the JSON into RefundAndRenoteParam and, inside a required
 * transaction, runs one of two rule sets chosen by RefundAndRenoteServiceHelper.isExecuteNewLogic.
 * Each rule reports failure by throwing KDBizException, which validate turns into a failed Result.
 * The newer rule set allows settled payment bills as long as all their settlement records use one
 * currency and each refunded entry stays within its unsettled amount plus what those records
 * settled.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.Result;

public class RefundAndRenoteValidateService {

    private final static Log logger = LogFactory.getLog(RefundAndRenoteValidateService.class);
    public Result validate(String paramJson) {
        logger.info("RefundAndRenoteValidateService.validate param:" + paramJson);
        // Parsing runs before the transaction and outside the catch, so a failure here is thrown
        // to the caller instead of returned as Result.ex.
        RefundAndRenoteParam param = RefundAndRenoteServiceHelper.confirmConvertParam(paramJson);
        logger.info("RefundAndRenoteValidateService.validate param convert result:" + JSON.toJSONString(param));
        try(TXHandle tx = TX.required("RefundAndRenoteValidate")){
            try {
                // Payment ids repeated across several refund rows collapse into one set element.
                Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
                Long recId = param.getRecId();
                // Both branches reject a receipt bill with any settlement that is not written off;
                // they differ only in how the payment bills are checked.
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();
                if (isExecuteNewLogic){
                    validateRecBillIsExistSettleRecord(recId);
                    validatePayBillRefundAmtIsOverUnSettleAmt(param);
                } else {
                    // 确认对应的收款单不存在结算记录
                    validateRecBillIsExistSettleRecord(recId);
                    // 确认对应的付款单不存在结算记录
                    validatePayBillIsExistSettleRecord(payIds);
                }

                return Result.success();
            }catch(Exception e){
                logger.error(e);
                // Any exception from the checks is logged, the transaction is marked for rollback
                // and the error is returned as a Result, so callers must inspect the result rather
                // than catch.
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }

    /**
     * 付款退款金额不能超过付款单未结算金额
     * @param param
     */
    private void validatePayBillRefundAmtIsOverUnSettleAmt(RefundAndRenoteParam param) {
        // Throws on the first settlement record whose entry currency differs from its main
        // currency. Then throws if any refunded entry's total refund exceeds, in absolute value,
        // its unsettled amount plus the settle amounts of live record rows on that entry.
        Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        List<DynamicObject> settleRecords = getSettleRecords(payIds);
        //任一结算记录主辅币别不一致时不允许退款/退票
        for (DynamicObject settleRecord : settleRecords) {
            long mainCurrency = settleRecord.getLong("maincurrency.id");
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstCurrency = entry.getLong("currency.id");
                if (mainCurrency != asstCurrency){
                    throw new KDBizException(ResManager.loadKDString("付款单存在异币别的应付付款/应收退款结算记录，不允许进行退款/退票处理。","RefundAndRenoteValidateService_3","fi-ap-mservice"));
                }
            }
        }
        //计算付款单各分录的退款金额合计缓存
        Map<Long,BigDecimal> payEntryIdToRefundAmt = new HashMap<>(8);
        List<PayRefundEntryInfo> payInfos = param.getPayInfos();
        for (PayRefundEntryInfo payInfo : payInfos) {
            // If the same row appears more than once, its refund amounts are added up.
            payEntryIdToRefundAmt.merge(payInfo.getEntryId(),payInfo.getEntryRefundAmt(),BigDecimal::add);
        }
        //计算付款单当前可结算金额缓存:付款单原始数据上+生成的结算记录
        Map<Long, BigDecimal> payEntryIdToUnSettleAmt = new HashMap<>(8);
        QFilter[] payFilter = {new QFilter("id","in",payIds)};
        DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // Only entries of the bills in payIds enter this map, which is what lets the
                // add-back loop and the final check skip rows of other bills.
                payEntryIdToUnSettleAmt.put(entry.getLong("id"),entry.getBigDecimal("e_unsettledamt"));
            }
        }
        //未结算金额加回结算记录上的结算金额
        for (DynamicObject settleRecord : settleRecords) {
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long payEntryId = entry.getLong("billentryid");
                BigDecimal unSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
                // Rows from settlement records that belong to other payment bills are skipped,
                // because they are not in the unsettled-amount map; so are rows already reversed by
                // a red copy, whose amount is back in the unsettled amount.
                if (unSettleAmt == null || entry.getBoolean("e_hadwrittenoff"))
                    continue;
                BigDecimal recordSettleAmt = entry.getBigDecimal("settleamt");
                // Worked example: an entry with e_unsettledamt 300 and one live record row
                // settling 200 gets 500. Refund rows of 200 and 350 on it merge to 550, which
                // exceeds 500 and triggers the exception below.
                payEntryIdToUnSettleAmt.put(payEntryId,unSettleAmt.add(recordSettleAmt));
            }
        }
        //比较分录维度的退款金额与可结算金额，是否退款金额超过可结算金额
        for (Map.Entry<Long, BigDecimal> entrySet : payEntryIdToRefundAmt.entrySet()) {
            Long payEntryId = entrySet.getKey();
            BigDecimal entryRefundAmt = entrySet.getValue();
            BigDecimal entryUnSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
            // A refunded entry id that is not on any loaded payment bill is not checked at all.
            if (entryUnSettleAmt == null)
                continue;
            // Absolute values are compared, so negative amounts are checked by magnitude; equal
            // amounts pass.
            if (entryRefundAmt.abs().compareTo(entryUnSettleAmt.abs()) > 0){
                throw new KDBizException(ResManager.loadKDString("付款单可结算金额额度不足，不允许进行退款/退票处理。","RefundAndRenoteValidateService_2","fi-ap-mservice"));
            }
        }
    }


    /**
     * 付款单不存在结算记录
     * @param payIds
     */
    private void validatePayBillIsExistSettleRecord(Set<Long> payIds) {
        //查询出应付主辅都不存在未反结算、未反核销时
        QFilter mainFilter = new QFilter("settlerelation","in",new String[]{"payrecsettle","payself"});
        mainFilter.and("iswrittenoff","=",Boolean.FALSE)
                .and("hadwrittenoff","=",Boolean.FALSE);
        // Both queries keep only records with iswrittenoff and hadwrittenoff false. The main-side
        // query looks for payrecsettle or payself records where these payment bills are the main
        // bill, and the auxiliary-side query looks for recpaysettle or payself records where they
        // are the auxiliary bill. Either one blocks the request.
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", payIds.toArray(), mainFilter);
        QFilter asstFilter = new QFilter("settlerelation","in",new String[]{"recpaysettle","payself"});
        asstFilter.and("iswrittenoff","=",Boolean.FALSE)
                .and("hadwrittenoff","=",Boolean.FALSE);
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", payIds.toArray(), asstFilter);
        if (mainExist || asstExist){
            throw new KDBizException(ResManager.loadKDString("进行过付款冲收款、收款冲付款、付款红蓝对冲结算的付款单，不允许进行退款/退票处理。","RefundAndRenoteValidateService_0","fi-ap-mservice"));
        }
    }

    /**
     * 收款单不存在结算记录
     * @param recId
     */
    private void validateRecBillIsExistSettleRecord(Long recId) {
        //查询出应收主辅都不存在未反结算、未反核销时
        QFilter mainFilter = new QFilter("iswrittenoff","=",Boolean.FALSE);
        mainFilter.and("hadwrittenoff","=",Boolean.FALSE);
        // Unlike the payment check, no settlement relation is filtered, so any record in
        // ap_settlerecord that has this receipt on either side and is not written off blocks the
        // request.
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_recbill", new Object[]{recId}, mainFilter);
        QFilter asstFilter = new QFilter("iswrittenoff","=",Boolean.FALSE);
        asstFilter.and("hadwrittenoff","=",Boolean.FALSE);
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_recbill", new Object[]{recId}, asstFilter);
        if (mainExist || asstExist){
            throw new KDBizException(ResManager.loadKDString("进行过结算的收款单，不允许进行退款/退票处理。","RefundAndRenoteValidateService_1","fi-ap-mservice"));
        }
    }

    /**
     * Loads records of the APPAYSETTLE and ARPAYSETTLE relations that have an entry row on one of
     * the payment bills and are not written off. The select list carries the currency,
     * billentryid, settleamt and e_hadwrittenoff fields that the amount check reads.
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());

        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        filter.and("entry.billid", "in", payIds);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);

        String selectProperty = "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,"
                + "exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,"
                + "entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,"
                + "entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt,settletype";

        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                selectProperty, "cas_paybill", payIds.toArray(), filter);

        // Returned as a list because the caller walks it twice, once for currencies and once for
        // amounts.
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }

}
