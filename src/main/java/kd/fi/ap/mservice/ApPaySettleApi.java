/*
 * Settles and unsettles payment bills from JSON requests, each in one transaction that is marked
 * for rollback on any exception and reported as an error Result rather than thrown. Settling loads
 * the bills, keeps only the requested entries with the requested amounts, then runs payable
 * settlement and then receivable settlement. Each of the two runs only when some kept entry has
 * upstream bills of its kind, and afterwards copies a pay-receive settle record's date onto the
 * records it created. Unsettling reverses the open AP/AR pay settle records of the bills, then
 * freezes or unfreezes the payments.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.ApPaySettleParam;
import kd.fi.ap.vo.ApPayUnSettleParam;
import kd.fi.ap.vo.PayInfo;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.RefundAndRenoteFreezeService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.Result;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单结算与反结算
 */
@Deprecated
public class ApPaySettleApi {
	private static final Log logger = LogFactory.getLog(ApPaySettleApi.class);

	/**
	 * 结算
	 */
	public Result settleByPayEntryId(String paramJson) {
		logger.info("ApPaySettleApi.settleByPayEntryId param:" + paramJson);
		ApPaySettleParam param = JSON.parseObject(paramJson, ApPaySettleParam.class);
		
		List<PayInfo> payInfos = param.getPayInfos();
		// A set, so a bill listed under several entries is loaded and passed upstream only once.
		Set<Long> payIds = payInfos.stream().map(PayInfo::getPayId).collect(Collectors.toSet());
		
		// All steps below share this transaction, so a failing AR settlement also undoes the AP
		// settlement done before it.
		TXHandle tx = TX.required("appaysettle");
		try {
			// 1、获取付款单，按参数设置分录待结算金额
			DynamicObject[] payBills = PayBillHandleHelper.loadPay(new QFilter[] {
					new QFilter("id", QCP.in, payIds)
			});
			// Must precede both settlements: they receive these same in-memory bills and see only
			// the kept entries and their new unsettled amounts.
			resolvePayBill(payInfos, payBills);
			
			// 2、ap付款单结算
			resolveApPaySettle(payIds, payBills);
			
			// 3、ar付款单结算
			resolveArPaySettle(payIds, payBills);
			
			return Result.success();
		} catch (Exception e) {
			logger.error(e);
			// The exception is swallowed, so marking rollback before close is what keeps partial
			// settlement from being committed.
			tx.markRollback();
			return Result.ex(e);
		} finally {
			// Runs on success and failure alike; without the mark above, close commits.
			tx.close();
		}
	}

	/**
	 * 反结算
	 */
	public Result unSettleByPayId(String paramJson) {
		logger.info("ApPaySettleApi.unSettleByPayId param:" + paramJson);
		ApPayUnSettleParam param = JSON.parseObject(paramJson, ApPayUnSettleParam.class);
		boolean isRefund = param.getRefund();
		// Copied into a set so duplicate ids in the request collapse before querying.
		Set<Long> payIds = new HashSet<>(param.getPayIds());
		
		TXHandle tx = TX.required("appayunsettle");
		try {
			// 1、获取匹配的结算记录并反结算
			List<DynamicObject> settleRecords = getSettleRecords(payIds);
			// Only records not written off and not used for write-off are unsettled, as selected
			// in getSettleRecords, and of them only the payments' rows not yet reversed by a red
			// copy: records without such rows are left out. payUnSettle takes the payments' entry ids.
			Set<Long> payEntryIds = new HashSet<>(8);
			settleRecords.removeIf(record -> record.getDynamicObjectCollection("entry").stream()
					.noneMatch(entry -> payIds.contains(entry.getLong("billid")) && !entry.getBoolean("e_hadwrittenoff")));
			settleRecords.forEach(record -> record.getDynamicObjectCollection("entry").stream()
					.filter(entry -> payIds.contains(entry.getLong("billid")) && !entry.getBoolean("e_hadwrittenoff"))
					.forEach(entry -> payEntryIds.add(entry.getLong("billentryid"))));
			RefundAndRenoteConfirmHelper.payUnSettle(settleRecords, payEntryIds);
			// Ids come from the filtered list, so records dropped by removeIf are not reported
			// back as unsettled.
			List<Long> recordIds = new ArrayList<>(settleRecords.size());
			for (DynamicObject settleRecord : settleRecords) {
				recordIds.add(settleRecord.getLong("id"));
			}

			// 2、后置处理（冻结服务）
			AbstractFinApPrePayFreezeService service = new RefundAndRenoteFreezeService();
			// The freeze runs after unsettling inside the same transaction, so a freeze failure
			// also undoes the unsettle. A refund freezes the payments; any other request unfreezes them.
			service.freeze(new HashSet<>(payIds), isRefund);
			
			logger.info("ApPaySettleApi.unSettleByPayId result:" + recordIds);
			return Result.success(recordIds);
		} catch (Exception e) {
			logger.error(e);
			tx.markRollback();
			return Result.ex(e);
		} finally {
			tx.close();
		}
	}
	
	/**
	 * ar付款结算
	 */
	private void resolveArPaySettle(Set<Long> payIds, DynamicObject[] payBills) {
		logger.info("ApPaySettleApi.resolveArPaySettle:" + payIds);
		// Only entries left by resolvePayBill are collected, so the upstream lookup covers just
		// the requested entries.
		Set<Long> entryIdSet = new HashSet<>(payBills.length);
		// 1.find nearUp bill entry
		for (DynamicObject payBill : payBills) {
			DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entryColl) {
				entryIdSet.add(entry.getLong("id"));
			}
		}
		// It is skipped when no pay entry has an upstream receivable.
		Map<Long, List<Long>> payUpArMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "entry", payIds.toArray(new Long[0])
				, entryIdSet.toArray(new Long[0]), "ar_finarbill");		
		// 2. check
		Set<Long> arBillIds = new HashSet<>(16);
		// Flattens the upstream receivable ids of all entries; the keys are not needed here.
		payUpArMap.forEach((k, v) -> arBillIds.addAll(v));
		if (arBillIds.size() == 0) {
			return;
		}
		// 3.执行
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setUnSettleByReturn(true);
		// Same trimmed bills as AP settlement received; the scheme passed in is the one whose
		// record keys are read below.
		Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "arpaysettle",
				"batchAutoSettle", new Object[] { payBills, Boolean.FALSE, scheme });
		
		// update settle date
		logger.info("ApPaySettleApi.resolveArPaySettle updateSettleDate");
		List<Object> apPaySettleRecordPks = scheme.getRecordPks();
		// With no created record keys, the date update is skipped and records keep the date
		// settlement gave them.
		if (apPaySettleRecordPks != null && apPaySettleRecordPks.size() > 0) {
			updateSettleRecordSettleDate(apPaySettleRecordPks, payBills);
		}
		logger.info("arpaysettle.batchAutoSettle result:" + result);
		logger.info("ApPaySettleApi.resolveArPaySettle end");
	}

	/**
	 * Ap付款结算
	 */
	private void resolveApPaySettle(Set<Long> payIds, DynamicObject[] payBills) {
		logger.info("ApPaySettleApi.resolveApPaySettle:" + payIds);
		// Same entry collection as the AR path, but looks for upstream payables instead.
		Set<Long> entryIdSet = new HashSet<>(8);
		// 1.find nearUp bill entry
		for (DynamicObject payBill : payBills) {
			DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entryColl) {
				entryIdSet.add(entry.getLong("id"));
			}
		}
		Map<Long, List<Long>> payUpApMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "entry", payIds.toArray(new Long[0])
				, entryIdSet.toArray(new Long[0]), "ap_finapbill");
		
		// 2. check
		Set<Long> apBillIds = new HashSet<>(16);
		// An empty set means no requested entry came from a payable, so no AP settlement is
		// attempted.
		payUpApMap.forEach((k, v) -> apBillIds.addAll(v));
		if (apBillIds.size() == 0) {
			return;
		}
		// 3.执行
		ApPayAutoSettleService apPayAutoSettleService = new ApPayAutoSettleService();
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setUnSettleByReturn(true);
		// The scheme is read after this call for the keys of the settle records it produced.
		apPayAutoSettleService.batchAutoSettle(payBills, false, scheme);
		
		// update settle date
		logger.info("ApPaySettleApi.resolveApPaySettle updateSettleDate");
		List<Object> apPaySettleRecordPks = scheme.getRecordPks();
		if (apPaySettleRecordPks != null && apPaySettleRecordPks.size() > 0) {
			updateSettleRecordSettleDate(apPaySettleRecordPks, payBills);
		}
		logger.info("ApPaySettleApi.resolveApPaySettle end");
	}

	// 只保留参数中的付款分录，并以参数金额作为未结算金额
	private void resolvePayBill(List<PayInfo> payInfos, DynamicObject[] payBills) {
		// Keyed by entry id; if the request lists one entry twice, the later amount wins.
		Map<Long, BigDecimal> payEntryMap = new HashMap<>(32);
		for (PayInfo payInfo : payInfos) {
			payEntryMap.put(payInfo.getEntryId(), payInfo.getEntryNeedAmt());
		}
		Set<Long> payEntryIds = payEntryMap.keySet();
		// Bills are never removed, only their entries, so a bill whose entries are all unrequested
		// stays with an empty entry collection.
		for (int i = payBills.length - 1; i >= 0; i--) {
			DynamicObject payBill = payBills[i];
			DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
			// The explicit iterator allows removal while walking the collection.
			Iterator<DynamicObject> iterator = entries.iterator();
			while (iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				Long entryId = entry.getLong("id");
				if (!payEntryIds.contains(entryId)) {
					iterator.remove();
					continue;
				}
				BigDecimal needSettleAmt = payEntryMap.get(entryId);
				// Example: request {101: 500} on a bill with entries 101 and 102 drops 102 and
				// sets 101's unsettled amount to 500 whatever value was loaded.
				entry.set("e_unsettledamt", needSettleAmt);
			}
		}
	}
	
	/**
	 * 获取付款单反结算的结算记录 for {@link #unSettleByPayId}
	 */
	private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
		// 结算类型：AP付款结算, AR付款结算
		List<String> settleRelations = new ArrayList<>(2);
		// Only these two relations are reversed; other settle relations touching the same bills
		// are left alone.
		settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
    	QFilter filter = new QFilter("settlerelation", QCP.in, settleRelations);
    	// Matches records having any entry of the given bills; the caller then narrows to those
    	// bills' rows.
    	filter.and("entry.billid", QCP.in, payIds);
    	// Records already reversed, or that are themselves reversals, are excluded.
    	filter.and("iswrittenoff", QCP.equals, Boolean.FALSE).and("hadwrittenoff", QCP.equals, Boolean.FALSE);
    	
    	// 查询结算记录及分录信息
		DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
				"id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt",
				"cas_paybill", payIds.toArray(), filter);
    	// Returned as a list because the caller filters it in place with removeIf.
    	return Arrays.stream(settleRecords).collect(Collectors.toList());
	}
	
	/**
	 * 查询付款单的结算记录，更新本次结算记录与付款单的结算记录日期一致 for{@link #resolveArPaySettle} <br>
	 * 		及 {@link #resolveApPaySettle}
	 */
	private void updateSettleRecordSettleDate(List<Object> settleRecordPks, DynamicObject[] payBills) {

		// 1.拿到结算记录日期
		QFilter filter = new QFilter("settlerelation", QCP.equals, SettleRelationEnum.PAYRECSETTLE.getValue());
		// Ids of the loaded bills, which include bills whose entries were all trimmed away.
		List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id")).collect(Collectors.toList());
		filter.and("mainbillid", QCP.in, payBillIds);
		filter.and("iswrittenoff", QCP.equals, Boolean.FALSE).and("hadwrittenoff", QCP.equals, Boolean.FALSE);
		// Existing pay-receive settlement of the same bills provides the date to copy.
		DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
				"id,settledate", new QFilter[] {filter});
		// Without such a record, the newly created records keep their own dates.
		if (payRecSettleRecords.length > 0) {
			// Only the first record's date is used; with several records of differing dates, which
			// one applies depends on load order.
			Date settleDate = payRecSettleRecords[0].getDate("settledate");
			
			// 2.更新本次结算记录
			DynamicObject[] currenctSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", 
					"id,settledate", new QFilter[] {new QFilter("id", QCP.in, settleRecordPks)});
			for (DynamicObject currenctSettleRecord : currenctSettleRecords) {
				currenctSettleRecord.set("settledate", settleDate);
			}
			// Saved directly here, within the caller's transaction.
			SaveServiceHelper.save(currenctSettleRecords);
		}
	}
}
