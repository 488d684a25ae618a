/*
 * Blocks cancelling a refund and re-note on payment entries when the upstream payment applications
 * would take their core bills past approved limits once the refunded amounts are written back.
 * validate runs the chain: it checks an execution-control switch and collects the affected
 * application entries with their summed refund write-backs. It then fetches core bill amounts and
 * contract links through dispatched services, adds up applied amounts from ap_payapply entries on
 * those bills, and asks ToleranceMatchService which totals fall outside tolerance. The private
 * methods share state only through the maps and sets validate creates and passes down, which they
 * fill or rewrite in place, so call order matters: queryCoreBill must fill the contract map and
 * order ids first, and getSupplierMasterId must rekey the core bill map by supplier master id
 * before amounts are loaded and looked up. doValidate gathers every breach into one KDBizException
 * and returns quietly when there is none.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.arapcommon.vo.ConmBillInfo;
import kd.fi.arapcommon.vo.CoreBillInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state besides the logger; each validate call builds its own maps, so one instance can
 * be reused across calls.
 */
public class CancelRefundAndRenoteApplyCoreBillAmtValidate {

	private static final Log logger = LogFactory.getLog(CancelRefundAndRenoteApplyCoreBillAmtValidate.class);

	/**
	 * 校验申请单核准金额合计是否超限
	 * 
	 * @param param
	 */

	public void validate(CancelRefundAndRenoteParam param) {

		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate start");
		// Keyed by payment application entry id, holding the refund amounts to be written back;
		// filled by queryNeedVaildateApplyBills and read by loadNeedCtrlFinBillInfos for entries
		// with close status B.
		Map<Long, BigDecimal> applyWriteBackAmt = new HashMap<>(16);
		// A missing or disabled control record ends the check with no exception, so the cancel
		// goes ahead unchecked.
		if (!isExeccontrolOpen()) {
			logger.info("execcontrol is closed");
			return;
		}
		// Only application entries with close status B, a non-zero core bill and one of the four
		// supported core bill types come back here.
		List<DynamicObject> applyBills = queryNeedVaildateApplyBills(param, applyWriteBackAmt);
		if (applyBills.size() == 0) {
			logger.info("no needvalidator applybill");
			return;
		}
		logger.info("applybill prepare writeback info:" + applyWriteBackAmt);
		Map<Long, ConmBillInfo> conmBillInfoMap = new HashMap<>(16);
		Set<Long> purOrderIds = new HashSet<>(16);
		// The returned map is keyed "coreBillId_orgId_supplierId_currencyId"; as side effects
		// conmBillInfoMap gets the contracts to control and purOrderIds gets orders tied to
		// exactly one such contract.
		Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(applyBills, conmBillInfoMap, purOrderIds);
		if (coreBillInfo.size() == 0) {
			return;
		}
		logger.info("query corebillinfo:" + coreBillInfo);
		// Inverts contract-to-orders into order-to-contract so doValidate and
		// loadNeedCtrlFinBillInfos can reach a purchase order's contract; if an order id sits
		// under two contracts, the one visited last in HashMap order is kept.
		Map<Long, Long> orderIdToConmIds = new HashMap<>(16);
		for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillInfoMap.entrySet()) {
			Long conmBillId = entrySet.getKey();
			Set<Long> orderIds = entrySet.getValue().getOrderBillIds();
			for (Long orderId : orderIds) {
				orderIdToConmIds.put(orderId, conmBillId);
			}
		}
		// Seeds each contract's applied sum from applications on the contract itself before
		// loadNeedCtrlFinBillInfos adds amounts from applications on its orders.
		processConmPrePay(conmBillInfoMap);
		// Must run before loadNeedCtrlFinBillInfos, whose keys use the supplier master id read
		// from the application entries; afterwards core bill and contract infos carry master ids
		// too.
		Map<Long, Long> supplierMasterIds = getSupplierMasterId(coreBillInfo, conmBillInfoMap);
		// Precisions are keyed by currency id and fed to the tolerance service with each
		// comparison.
		Map<Long, Integer> precisions = getPrecision(coreBillInfo);
		loadNeedCtrlFinBillInfos(coreBillInfo, conmBillInfoMap, purOrderIds, orderIdToConmIds, applyWriteBackAmt);

		// The true pass compares summed prepay applications with the prepay amount; the false pass
		// compares all applications with the core bill amount. Both return composite keys whose
		// difference lies outside tolerance.
		Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo, precisions, true);
		Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo, precisions, false);
		Set<Long> conmSumAmtToleranceIds = processConmToleance(conmBillInfoMap, precisions);
		// Tolerance sets are only consulted for bills that allow overpay; the rest are checked by
		// plain greater-than comparisons inside doValidate.
		doValidate(applyBills.toArray(new DynamicObject[0]), coreBillInfo, prePayOverToleranceIds,
				sumAmtOverToleranceIds, conmBillInfoMap, orderIdToConmIds, conmSumAmtToleranceIds, supplierMasterIds);
	}

	/**
	 * Walks each application entry row, rebuilds its core bill key with the supplier master id,
	 * and sorts its core bill number into the set matching core bill type and breach kind. It then
	 * checks the linked contract and formats one message per non-empty set.
	 */
	private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfos,
			Set<String> prePayOverToleranceIds, Set<String> sumAmtOverToleranceIds,
			Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Long> orderIdToConmIds, Set<Long> conmSumAmtToleranceIds,
			Map<Long, Long> supplierMasterIds) {
		// A HashSet, so identical messages from two entries of one application on the same core
		// bill appear once, and message order is not fixed.
		Set<String> messages = new HashSet<>(16);

		for (DynamicObject applyBill : bills) {
			String billNo = applyBill.getString("billno");
			Long orgId = applyBill.getLong("settleorg");
			Long currencyId = applyBill.getLong("settlecurrency");
			Long payCurrencyId = applyBill.getLong("paycurrency");
			// These sets are rebuilt for every row, so each holds at most that row's single core
			// bill number.
			Set<String> orderPreOverPayCoreBillNo = new HashSet<>(16);
			Set<String> orderOverPayCoreBillNo = new HashSet<>(16);
			Set<String> orderPreOverPayCoreTolBillNo = new HashSet<>(16);
			Set<String> orderOverPayCoreBillTolNo = new HashSet<>(16);

			Set<String> conPreOverPayCoreBillNo = new HashSet<>(16);
			Set<String> conOverPayCoreBillNo = new HashSet<>(16);
			Set<String> conPreOverPayCoreTolBillNo = new HashSet<>(16);
			Set<String> conOverPayCoreBillTolNo = new HashSet<>(16);

			Set<String> scpoPreOverPayCoreBillNo = new HashSet<>(16);
			Set<String> scpoOverPayCoreBillNo = new HashSet<>(16);
			Set<String> scpoPreOverPayCoreTolBillNo = new HashSet<>(16);
			Set<String> scpoOverPayCoreBillTolNo = new HashSet<>(16);

			Set<String> pmomPreOverPayCoreBillNo = new HashSet<>(16);
			Set<String> pmomOverPayCoreBillNo = new HashSet<>(16);
			Set<String> pmomPreOverPayCoreTolBillNo = new HashSet<>(16);
			Set<String> pmomOverPayCoreBillTolNo = new HashSet<>(16);

			Set<String> conmOverPayNo = new HashSet<>(16);
			Set<String> conmOverToleranceNo = new HashSet<>(16);
			// Each row is one flattened application entry, so the entry fields read here are that
			// entry's values.
			Long coreBillId = applyBill.getLong("entry.e_corebillid");
			if (coreBillId.longValue() != 0) {
				Long asstactId = applyBill.getLong("entry.e_asstact");
				// Falls back to the raw supplier id when no master id was found, matching the
				// fallback used when the core bill map was rekeyed.
				Long masterId = supplierMasterIds.getOrDefault(asstactId, asstactId);
				// For core bill 100, org 1, supplier master 7 and currency 2 the key is
				// "100_1_7_2", the form queryCoreBill and getSupplierMasterId produce.
				String key = coreBillId + "_" + orgId + "_" + masterId + "_" + currencyId;
				CoreBillInfo coreBillInfo = coreBillInfos.get(key);
				if (coreBillInfo != null) {
					String amtField = "";
					// When settlement and payment currencies differ, the message names the
					// approved amount converted to settlement currency instead of the plain
					// approved amount.
					if (!currencyId.equals(payCurrencyId)) {
						amtField = ResManager.loadKDString("核准金额折结算币",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_19", "fi-ap-mservice");
					} else {
						amtField = ResManager.loadKDString("核准金额",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_18", "fi-ap-mservice");
					}
					String coreBillType = applyBill.getString("entry.e_corebilltype");
					String coreBillNo = applyBill.getString("entry.e_corebillno");

					boolean isAllowOverPay = coreBillInfo.isAllowOverPay();

					// Bills that allow overpay are flagged only when the tolerance service marked
					// their key; other bills are flagged on any excess.
					if (isAllowOverPay) {
						if (prePayOverToleranceIds.contains(key)) {
							if ("pm_purorderbill".equals(coreBillType)) {
								orderPreOverPayCoreTolBillNo.add(coreBillNo);
							} else if ("conm_purcontract".equals(coreBillType)) {
								conPreOverPayCoreTolBillNo.add(coreBillNo);
							} else if ("sctm_scpo".equals(coreBillType)) {
								scpoPreOverPayCoreTolBillNo.add(coreBillNo);
							} else if ("pm_om_purorderbill".equals(coreBillType)) {
								pmomPreOverPayCoreTolBillNo.add(coreBillNo);
							}
						}
						if (sumAmtOverToleranceIds.contains(key)) {
							if ("pm_purorderbill".equals(coreBillType)) {
								orderOverPayCoreBillTolNo.add(coreBillNo);
							} else if ("conm_purcontract".equals(coreBillType)) {
								conOverPayCoreBillTolNo.add(coreBillNo);
							} else if ("sctm_scpo".equals(coreBillType)) {
								scpoOverPayCoreBillTolNo.add(coreBillNo);
							} else if ("pm_om_purorderbill".equals(coreBillType)) {
								pmomOverPayCoreBillTolNo.add(coreBillNo);
							}
						}
					} else {
						// With prepay applications summing to 120 against a prepay amount of 100,
						// compareTo gives 1 and the core bill number is recorded.
						if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
							if ("pm_purorderbill".equals(coreBillType)) {
								orderPreOverPayCoreBillNo.add(coreBillNo);
							} else if ("conm_purcontract".equals(coreBillType)) {
								conPreOverPayCoreBillNo.add(coreBillNo);
							} else if ("sctm_scpo".equals(coreBillType)) {
								scpoPreOverPayCoreBillNo.add(coreBillNo);
							} else if ("pm_om_purorderbill".equals(coreBillType)) {
								pmomPreOverPayCoreBillNo.add(coreBillNo);
							}
						}
						// Same strict test on the full applied sum against the summed
						// tax-inclusive amount of the core bill's entries in this org.
						if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
							if ("pm_purorderbill".equals(coreBillType)) {
								orderOverPayCoreBillNo.add(coreBillNo);
							} else if ("conm_purcontract".equals(coreBillType)) {
								conOverPayCoreBillNo.add(coreBillNo);
							} else if ("sctm_scpo".equals(coreBillType)) {
								scpoOverPayCoreBillNo.add(coreBillNo);
							} else if ("pm_om_purorderbill".equals(coreBillType)) {
								pmomOverPayCoreBillNo.add(coreBillNo);
							}
						}
					}
					// A purchase order reaches its contract through orderIdToConmIds; every other
					// type uses its own id, which finds an entry only when that core bill was
					// registered as a contract.
					Long conmBillId;
					if ("pm_purorderbill".equals(coreBillType)) {
						conmBillId = orderIdToConmIds.get(coreBillId);
					} else {
						conmBillId = coreBillId;
					}

					if (conmBillId != null) {
						ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
						// Null when the contract was dropped from the map, for example because one
						// of its orders also links another contract.
						if (conmBillInfo != null) {
							boolean conmIsAllowOverPay = conmBillInfo.isAllowOverPay();
							if (conmIsAllowOverPay) {
								// Tolerance results for contracts are keyed by contract id, not by
								// the composite core bill key.
								if (conmSumAmtToleranceIds.contains(conmBillId)) {
									conmOverToleranceNo.add(coreBillNo);
								}
							} else {
								// Strict check for contracts without overpay: any applied sum
								// above the contract amount is a breach.
								if (conmBillInfo.getConmBillSumAmt().compareTo(conmBillInfo.getConmBillAmt()) > 0) {
									conmOverPayNo.add(coreBillNo);
								}
							}
						}
					}

					// Each message takes the application number, the amount label chosen above and
					// the flagged core bill numbers joined with a full-width comma.
					if (orderPreOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购订单预付金额，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_0", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(orderPreOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (orderOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购订单明细行相同结算组织价税合计汇总值，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_1", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(orderOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (orderPreOverPayCoreTolBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购订单预付金额差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_2", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(orderPreOverPayCoreTolBillNo, "，"));
						messages.add(msg);
					}
					if (orderOverPayCoreBillTolNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_3", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(orderOverPayCoreBillTolNo, "，"));
						messages.add(msg);
					}
					if (conPreOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购合同预付金额，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_4", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conPreOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (conOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购合同明细行相同结算组织价税合计汇总值，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_5", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (conPreOverPayCoreTolBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购合同预付金额差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_6", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conPreOverPayCoreTolBillNo, "，"));
						messages.add(msg);
					}
					if (conOverPayCoreBillTolNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购合同明细行相同结算组织价税合计汇总值差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_7", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conOverPayCoreBillTolNo, "，"));
						messages.add(msg);
					}
					if (scpoPreOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按委外采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过委外采购订单预付金额，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_8", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(scpoPreOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (scpoOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按委外采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过委外采购订单明细行相同结算组织价税合计汇总值，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_9", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(scpoOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (scpoPreOverPayCoreTolBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按委外采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与委外采购订单预付金额差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_10", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(scpoPreOverPayCoreTolBillNo, "，"));
						messages.add(msg);
					}
					if (scpoOverPayCoreBillTolNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按委外采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与委外采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_11", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(scpoOverPayCoreBillTolNo, "，"));
						messages.add(msg);
					}

					if (pmomPreOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按简单委外订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过简单委外订单预付金额，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_12", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(pmomPreOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (pmomOverPayCoreBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按简单委外订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过简单委外订单明细行相同结算组织价税合计汇总值，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_13", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(pmomOverPayCoreBillNo, "，"));
						messages.add(msg);
					}
					if (pmomPreOverPayCoreTolBillNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按简单委外订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与简单委外订单预付金额差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_14", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(pmomPreOverPayCoreTolBillNo, "，"));
						messages.add(msg);
					}
					if (pmomOverPayCoreBillTolNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按简单委外订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与简单委外订单明细行相同结算组织价税合计汇总值差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行:%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_15", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(pmomOverPayCoreBillTolNo, "，"));
						messages.add(msg);
					}
					if (conmOverPayNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购合同价税合计，不允许取消退款退票，请检查下列核心单据号对应的明细行：%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_16", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conmOverPayNo, "，"));
						messages.add(msg);
					}
					if (conmOverToleranceNo.size() > 0) {
						String msg = String.format(ResManager.loadKDString(
								"付款单上游付款申请单单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，不允许取消退款退票，请检查下列核心单据号对应的明细行：%3$s",
								"CancelRefundAndRenoteApplyCoreBillAmtValidate_17", "fi-ap-mservice"), billNo, amtField,
								StringUtils.join(conmOverToleranceNo, "，"));
						messages.add(msg);
					}
				}
			}
		}
		// All breaches from all rows go into one exception, one message per line; nothing is
		// thrown when the set is empty.
		logger.info("errormessage count = " + messages.size());
		if (messages.size() > 0) {
			throw new KDBizException(StringUtils.join(messages, "\n"));
		}
	}

	/**
	 * Finds the payment application entries behind the given payment entries, collects refund
	 * write-backs per application entry into applyWriteBackAmtMap, and returns only the entries
	 * this check covers.
	 */
	private List<DynamicObject> queryNeedVaildateApplyBills(CancelRefundAndRenoteParam param,
			Map<Long, BigDecimal> applyWriteBackAmtMap) {

		List<DynamicObject> applyBills = new ArrayList<>(2);
		List<PayRefundEntryInfo> payEntryInfos = param.getPayInfos();
		Set<Long> payIds = new HashSet<>(2);
		Set<Long> payEntryIds = new HashSet<>(2);

		Map<Long, BigDecimal> payEntryRefundAmtMap = new HashMap<>(2);

		for (PayRefundEntryInfo info : payEntryInfos) {
			payIds.add(info.getPayId());
			payEntryIds.add(info.getEntryId());
			// Refunds for the same payment entry are added together; merge needs a non-null refund
			// amount on every entry info.
			payEntryRefundAmtMap.merge(info.getEntryId(), info.getEntryRefundAmt(), BigDecimal::add);
		}
		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate payid:" + payIds);
		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate payentryid:" + payEntryIds);
		// 查询付款单分录对应的上游付款申请单及分录，累计各申请单分录的退款回写金额
		DataSet applySet = QueryServiceHelper.queryDataSet("ApplyCoreBillAmtValidate", "cas_paybill",
				"entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid", new QFilter[] {
						new QFilter("id", "in", payIds), new QFilter("entry.id", "in", payEntryIds),
						new QFilter("sourcebilltype", "=", "ap_payapply") },
				null);
		// Ids are gathered from every matching payment entry row, even rows without a refund
		// amount, so they still narrow the application query below.
		Set<Long> applyIds = new HashSet<>(2);
		Set<Long> applyEntryIds = new HashSet<>(2);

		// The finally block closes the DataSet even when reading a row throws.
		try {
			for (Row row : applySet) {
				applyIds.add(row.getLong("entry.e_sourcebillid"));
				Long applyEntryId = row.getLong("entry.e_sourcebillentryid");
				applyEntryIds.add(applyEntryId);
				Long payEntryId = row.getLong("entry.id");
				BigDecimal payEntryRefundAmt = payEntryRefundAmtMap.get(payEntryId);
				// Entries with no refund amount add nothing to the write-back map but keep their
				// application ids.
				if (payEntryRefundAmt == null) {
					continue;
				}
				// Two payment entries refunding 10 and 5 from the same application entry leave 15
				// under that application entry id.
				BigDecimal applyEntryWriteBackAmt = applyWriteBackAmtMap.get(applyEntryId);
				if (applyEntryWriteBackAmt == null) {
					applyWriteBackAmtMap.put(applyEntryId, payEntryRefundAmt);
				} else {
					applyWriteBackAmtMap.put(applyEntryId, applyEntryWriteBackAmt.add(payEntryRefundAmt));
				}

			}
		} finally {
			applySet.close();
		}

		// Without any upstream application there is nothing to check, and validate stops on the
		// empty list.
		if (applyIds.size() == 0 || applyEntryIds.size() == 0) {
			logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate not have applybill");
			return applyBills;
		}
		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate applyid:" + applyIds);
		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate applyentryid:" + applyEntryIds);
		/**
		 * 只保留关闭状态为B、核心单据不为空且核心单据类型为采购订单、采购合同、委外采购订单或简单委外订单的申请单分录
		 */
		final String selector = "id,billno,billstatus,sourcebilltype,settleorg,paycurrency,settlecurrency,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,"
				+ "entry.e_corebillentryid,entry.id,entry.e_closestatus,entry.e_corebilltype,entry.e_corebillno";
		// Filtering on both application ids and entry ids keeps only the entries referenced by the
		// payment entries, not every entry of those applications.
		DynamicObjectCollection bills = QueryServiceHelper.query("ap_payapply", selector,
				new QFilter[] { new QFilter("id", "in", applyIds), new QFilter("entry.id", "in", applyEntryIds),
						new QFilter("entry.e_closestatus", "=", "B") });
		for (DynamicObject bill : bills) {
			long coreBillId = bill.getLong("entry.e_corebillid");
			// Entries without a core bill cannot be measured against one and are dropped.
			if (coreBillId == 0) {
				continue;
			}
			String coreBillType = bill.getString("entry.e_corebilltype");
			if ("pm_purorderbill".equals(coreBillType) || "conm_purcontract".equals(coreBillType)
					|| "pm_om_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType)) {
				applyBills.add(bill);
			}
		}
		logger.info("CancelRefundAndRenoteApplyCoreBillAmtValidate need validator applybill" + applyBills.size());
		return applyBills;
	}

	/**
	 * Asks the tolerance service which controlled contracts have an applied sum that differs from
	 * the contract amount beyond tolerance, and returns their contract ids.
	 */
	private Set<Long> processConmToleance(Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Integer> precisions) {
		Set<Long> overToleranceId = new HashSet<>(16);
		List<Map<String, Object>> conmParams = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillInfoMap.entrySet()) {
			ConmBillInfo conmBillInfo = entrySet.getValue();
			Map<String, Object> param = new HashMap<>(16);
			BigDecimal controlValue = conmBillInfo.getConmBillSumAmt();
			BigDecimal contrastValue = conmBillInfo.getConmBillAmt();
			// Equal amounts cannot be outside tolerance, so they are not sent.
			if (controlValue.compareTo(contrastValue) == 0) {
				continue;
			}
			param.put("pk", entrySet.getKey());
			param.put("bd_supplier", conmBillInfo.getSupplierId());
			param.put("bos_org", conmBillInfo.getOrgId());
			param.put("controlvalue", controlValue);
			param.put("contrastvalue", contrastValue);
			param.put("bd_currency", conmBillInfo.getCurrencyId());
			// Precisions come only from core bill currencies, so a contract currency not among
			// them passes null here.
			param.put("precision", precisions.get(conmBillInfo.getCurrencyId()));
			conmParams.add(param);
		}
		// The service is called even when the parameter list is empty; its results carry back the
		// "pk" put in each request.
		List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
				"conm_purcontract", "aprseleamount", "totalallamount", conmParams);
		for (Map<String, Object> result : results) {
			// The pk was put in as the Long contract id, so the cast matches.
			overToleranceId.add((Long) result.get("pk"));
		}
		return overToleranceId;
	}

	/**
	 * Builds tolerance requests per core bill key and returns the keys the service reports as
	 * outside tolerance, in prepay mode or in total mode. Requests are grouped by core bill type
	 * because each service call names a single core bill entity.
	 */
	private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Integer> precisions,
			boolean isPrePay) {
		Set<String> overToleranceId = new HashSet<>(16);
		List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
		List<Map<String, Object>> conmParams = new ArrayList<>(16);
		List<Map<String, Object>> scpoParams = new ArrayList<>(16);
		List<Map<String, Object>> pmomParams = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		if (isPrePay) {
			for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
				CoreBillInfo info = entrySet.getValue();
				// A zero prepay amount means no prepay limit to measure against, so the key is not
				// sent in prepay mode.
				if (info.getPreparePayAmt().compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				if (info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0) {
					continue;
				}
				String coreBillType = info.getCoreBillType();
				Map<String, Object> param = new HashMap<>(16);
				// The pk is the composite string key, so results can be matched with the keys
				// doValidate builds.
				param.put("pk", entrySet.getKey());
				param.put("bd_supplier", info.getSupplierId());
				param.put("controlvalue", info.getSumPrePayAmt());
				param.put("contrastvalue", info.getPreparePayAmt());
				param.put("bd_currency", info.getCurrencyId());
				param.put("precision", precisions.get(info.getCurrencyId()));
				param.put("bos_org", info.getOrgId());
				if ("pm_purorderbill".equals(coreBillType)) {
					purOrderParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)) {
					conmParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)) {
					scpoParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					pmomParams.add(param);
				}
			}
			// Prepay mode measures e_approvedseleamt against the core bill's payamount field.
			if (purOrderParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_purorderbill", "e_approvedseleamt", "payamount", purOrderParams);
				for (Map<String, Object> result : results) {
					// The cast matches the String key placed under "pk".
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (conmParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"conm_purcontract", "e_approvedseleamt", "payamount", conmParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (scpoParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "payamount", scpoParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (pmomParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_om_purorderbill", "e_approvedseleamt", "payamount", pmomParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}

		} else {
			for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
				CoreBillInfo info = entrySet.getValue();
				// Keys whose applied sum equals the core bill amount are left out of total mode.
				if (info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0) {
					continue;
				}
				String coreBillType = info.getCoreBillType();
				Map<String, Object> param = new HashMap<>(16);
				param.put("pk", entrySet.getKey());
				param.put("bd_supplier", info.getSupplierId());
				param.put("controlvalue", info.getSumAmt());
				param.put("contrastvalue", info.getCoreBillAmt());
				param.put("bd_currency", info.getCurrencyId());
				param.put("precision", precisions.get(info.getCurrencyId()));
				param.put("bos_org", info.getOrgId());
				if ("pm_purorderbill".equals(coreBillType)) {
					purOrderParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)) {
					conmParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)) {
					scpoParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					pmomParams.add(param);
				}
			}
			// Total mode measures e_approvedseleamt against the core bill's totalallamount field.
			if (purOrderParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_purorderbill", "e_approvedseleamt", "totalallamount", purOrderParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (conmParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"conm_purcontract", "e_approvedseleamt", "totalallamount", conmParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (scpoParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "totalallamount", scpoParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}
			if (pmomParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_om_purorderbill", "e_approvedseleamt", "totalallamount", pmomParams);
				for (Map<String, Object> result : results) {
					overToleranceId.add((String) result.get("pk"));
				}
			}

		}

		return overToleranceId;
	}

	/**
	 * 查询核心单据下的付款申请单，累计核心单据及合同的申请金额
	 * 
	 * @param coreBillInfoMap
	 * @param conmBillInfoMap
	 * @param purOrderIds
	 * @param orderIdToConmIds
	 * @param applyWriteBackAmt
	 */
	private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap,
			Map<Long, ConmBillInfo> conmBillInfoMap, Set<Long> purOrderIds, Map<Long, Long> orderIdToConmIds,
			Map<Long, BigDecimal> applyWriteBackAmt) {
		// Orders linked to a single controlled contract are included, so their applications count
		// toward that contract even when the order is not itself a core bill here.
		Set<Long> coreBillIds = new HashSet<>(16);
		coreBillIds.addAll(purOrderIds);
		Set<Long> orgIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
			CoreBillInfo info = entrySet.getValue();
			coreBillIds.add(info.getCoreBillId());
			orgIds.add(info.getOrgId());
		}

		// Reads ap_payapply entries of any bill status on these core bills and settlement orgs,
		// one row per entry, with the supplier master id so keys match the rekeyed map.
		DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
				"id,billstatus,sourcebilltype,settleorg,paycurrency,settlecurrency,entry.e_paymenttype.biztype,entry.e_asstact.masterid,"
						+ "entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt," + "entry.e_corebillentryid,"
						+ "entry.id,entry.e_closestatus",
				new QFilter[] { new QFilter("entry.e_corebillid", "in", coreBillIds),
						new QFilter("settleorg", "in", orgIds) });

		for (DynamicObject bill : payBills) {
			Long coreBillId = bill.getLong("entry.e_corebillid");
			Long orgId = bill.getLong("settleorg");
			Long asstactId = bill.getLong("entry.e_asstact.masterid");
			Long curBillCurrencyId = bill.getLong("settlecurrency");
			Long payCurrencyId = bill.getLong("paycurrency");
			String closeStatus = bill.getString("entry.e_closestatus");
			Long entryId = bill.getLong("entry.id");
			BigDecimal approvedAmt;
			// For close status B the paid amount plus any refund being written back for this entry
			// is counted; otherwise the approved amount. Paid 80 with 20 written back counts as
			// 100.
			if ("B".equals(closeStatus)) {
				approvedAmt = bill.getBigDecimal("entry.e_paidamt")
						.add(applyWriteBackAmt.getOrDefault(entryId, BigDecimal.ZERO));
			} else {
				approvedAmt = bill.getBigDecimal("entry.e_approvedseleamt");
			}

			String payType = bill.getString("entry.e_paymenttype.biztype");
			ConmBillInfo conmBillInfoByConm = conmBillInfoMap.get(coreBillId);
			// An application directly on a controlled contract adds to the contract sum only when
			// its payment type biztype is "202".
			if (conmBillInfoMap.get(coreBillId) != null && "202".equals(payType)) {

				conmBillInfoByConm.setConmBillSumAmt(conmBillInfoByConm.getConmBillSumAmt().add(approvedAmt));
			}
			// An application on a linked order adds to the contract sum only when org, supplier
			// master id and settlement currency match the contract's.
			Long conmBillId = orderIdToConmIds.get(coreBillId);
			if (conmBillId != null) {
				ConmBillInfo conmBillInfoByCore = conmBillInfoMap.get(conmBillId);
				if (orgId.equals(conmBillInfoByCore.getOrgId()) && asstactId.equals(conmBillInfoByCore.getSupplierId())
						&& curBillCurrencyId.equals(conmBillInfoByCore.getCurrencyId())) {
					conmBillInfoByCore.setConmBillSumAmt(conmBillInfoByCore.getConmBillSumAmt().add(approvedAmt));
				}
			}

			String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + curBillCurrencyId;
			CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
			// Rows for an order that is not a core bill of the checked applications, or that
			// differ in org, supplier or currency, only feed the contract sums.
			if (coreBillInfo == null) {
				continue;
			}
			// A single entry paid in another currency marks the whole key as mixed-currency.
			if (!payCurrencyId.equals(curBillCurrencyId)) {
				coreBillInfo.setDiffCurrency(true);
			}
			coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
			// Entries with biztype "202" count toward the prepay sum as well as the total.
			if ("202".equals(payType)) {
				coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
			}
		}
	}

	/**
	 * Adds amounts from applications whose core bill is a controlled contract and whose bill
	 * status is not "A": status "D" adds the paid amount, other statuses the approved amount.
	 */
	private void processConmPrePay(Map<Long, ConmBillInfo> conmBillInfoMap) {
		if (conmBillInfoMap.size() == 0) {
			return;
		}
		Set<Long> conmBillIds = conmBillInfoMap.keySet();
		DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
				"entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,billstatus",
				new QFilter[] { new QFilter("entry.e_corebillid", "in", conmBillIds),
						new QFilter("billstatus", "!=", "A") });
		// Every row's core bill id is a key of the map because the query filters on those keys, so
		// the lookup finds an info.
		for (DynamicObject bill : applyBills) {
			Long conmBillId = bill.getLong("entry.e_corebillid");
			ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
			if ("D".equals(bill.getString("billstatus"))) {
				conmBillInfo
						.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_paidamt")));
			} else {
				conmBillInfo.setConmBillSumAmt(
						conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_approvedseleamt")));
			}

		}
	}

	/**
	 * Groups core bill ids by type, calls the matching service for each type that has ids, and
	 * hands each result list to setCoreBillInfoMap with its type name.
	 */
	private Map<String, CoreBillInfo> queryCoreBill(List<DynamicObject> applyBills,
			Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
		Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
		Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
		for (DynamicObject bill : applyBills) {
			Long coreBillId = bill.getLong("entry.e_corebillid");
			if (coreBillId.longValue() == 0) {
				continue;
			}
			String coreBillType = bill.getString("entry.e_corebilltype");
			if ("pm_purorderbill".equals(coreBillType)) {
				// Each id is sent with an empty set as its value; duplicate ids collapse to one
				// key.
				coreOrderBillInfo.put(coreBillId, new HashSet<>(2));
			} else if ("conm_purcontract".equals(coreBillType)) {
				coreConBillInfo.put(coreBillId, new HashSet<>(2));
			} else if ("sctm_scpo".equals(coreBillType)) {
				coreOmBillInfo.put(coreBillId, new HashSet<>(2));
			} else if ("pm_om_purorderbill".equals(coreBillType)) {
				corePmOmBillInfo.put(coreBillId, new HashSet<>(2));
			}
		}

		if (coreOrderBillInfo.size() > 0) {
			// The result is cast to a list of maps without a check; setCoreBillInfoMap expects
			// keys such as billid, isallowoverpay and entryinfo in each map.
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[] { coreOrderBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill", conmBillAmtMap, purOrderIds);

		}

		if (coreConBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[] { coreConBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract", conmBillAmtMap, purOrderIds);
		}

		if (coreOmBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[] { coreOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo", conmBillAmtMap, purOrderIds);
		}

		if (corePmOmBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[] { corePmOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill", conmBillAmtMap,
					purOrderIds);
		}

		return coreBillInfoMap;

	}

	/**
	 * Turns one service result list into CoreBillInfo records, summing amountandtax per bill, org,
	 * supplier and currency key; it also builds contract infos and links orders to them. For order
	 * 100 with entries of 50 and 30 in org 1, one info holds 80.
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
			String coreBillType, Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
		Set<Long> allConmBillIds = new HashSet<>(16);
		for (Map<String, Object> map : params) {
			// Unboxing fails if a result map lacks isallowoverpay, so the service must return it
			// for every bill.
			boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long asstactId = (Long) map.get("invoicesupplier");

			Long currencyId = (Long) map.get("settlecurrency");
			// A missing prepay sum counts as zero, which keeps contracts without prepay out of
			// control.
			BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
			if (preparePayAmt == null) {
				preparePayAmt = BigDecimal.ZERO;
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
			Set<Long> conmBillIds = new HashSet<>(16);
			boolean conmIsAllowOverPay = false;
			BigDecimal conmBillAmt = BigDecimal.ZERO;
			// After the entry loop this holds the last entry's settleorg, which becomes the org of
			// a contract created from an order.
			Long orgId = 0L;
			for (Map<String, Object> entry : entrys) {
				orgId = (Long) entry.get("settleorg");
				String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;
				CoreBillInfo info = coreBillInfoMap.get(key);
				if ("pm_purorderbill".equals(coreBillType)) {
					Long conmBillId = (Long) entry.get("conbillid");
					Long conmCurrencyId = (Long) entry.get("consettlecurrency");
					// Only contract links in the order's own settlement currency count; a non-null
					// conbillid needs a non-null consettlecurrency.
					if (conmBillId != null && conmCurrencyId.equals(currencyId)) {
						boolean conhasprepay = (boolean) entry.get("conhasprepay");
						if (conhasprepay) {
							allConmBillIds.add(conmBillId);
							conmBillIds.add(conmBillId);
							conmIsAllowOverPay = (boolean) entry.get("conisallowoverpay");
							// With several qualifying entries, the last one sets the contract's
							// overpay flag and amount.
							conmBillAmt = (BigDecimal) entry.get("consumamountandtax");
						}
					}
				}
				// The first entry for a key creates the info with bill-level values; later entries
				// with the same key only add their amountandtax.
				if (info == null) {
					info = new CoreBillInfo();
					info.setCoreBillId(id);

					info.setAllowOverPay(isAllowOverPay);
					info.setOrgId(orgId);
					info.setCoreBillType(coreBillType);
					info.setSupplierId(asstactId);
					info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
					info.setCurrencyId(currencyId);
					info.setPreparePayAmt(preparePayAmt);
					coreBillInfoMap.put(key, info);

				} else {
					info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
				}

				if ("conm_purcontract".equals(coreBillType)) {
					ConmBillInfo conmBillInfo = conmBillAmtMap.get(id);
					// A contract with a non-zero prepay sum is controlled, and its amount is
					// summed from its own entries.
					if (preparePayAmt.compareTo(BigDecimal.ZERO) != 0) {
						allConmBillIds.add(id);
						if (conmBillInfo == null) {
							conmBillInfo = new ConmBillInfo();
							conmBillInfo.setConmBillId(id);

							conmBillInfo.setAllowOverPay(isAllowOverPay);
							conmBillInfo.setOrgId(orgId);
							conmBillInfo.setSupplierId(asstactId);
							conmBillInfo.setCurrencyId(currencyId);
							conmBillInfo.setConmBillAmt((BigDecimal) entry.get("amountandtax"));
							conmBillAmtMap.put(id, conmBillInfo);
						} else {
							conmBillInfo.setConmBillAmt(
									conmBillInfo.getConmBillAmt().add((BigDecimal) entry.get("amountandtax")));
						}

					}
				}
			}
			// An order whose qualifying entries point at exactly one contract is linked to it;
			// with two or more contracts none is linked.
			if (conmBillIds.size() == 1) {
				Long conmBillId = conmBillIds.iterator().next();
				ConmBillInfo conmBillInfo = conmBillAmtMap.get(conmBillId);
				if (conmBillInfo == null) {
					conmBillInfo = new ConmBillInfo();
					conmBillInfo.setConmBillId(conmBillIds.iterator().next());
					conmBillInfo.setAllowOverPay(conmIsAllowOverPay);
					conmBillInfo.setConmBillAmt(conmBillAmt);
					conmBillInfo.setCurrencyId(currencyId);
					conmBillInfo.setSupplierId(asstactId);
					conmBillInfo.setOrgId(orgId);

					conmBillInfo.getOrderBillIds().add(id);
					conmBillAmtMap.put(conmBillId, conmBillInfo);
				} else {
					conmBillInfo.getOrderBillIds().add(id);
				}
			}
		}
		// Runs once per result list over every contract collected from all bills in it.
		if (allConmBillIds.size() > 0) {
			Map<Long, Set<Long>> conmIdToOrderIdsMap = new HashMap<>(16);
			Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
			Set<Long> orderIds = new HashSet<>(16);
			// One row per purchase order entry that points at one of the collected contracts.
			DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
					"id,billentry.conbillid",
					new QFilter[] { new QFilter("billentry.conbillid", "in", allConmBillIds) });
			for (DynamicObject orderEntry : purOrderEntrys) {
				orderIds.add(orderEntry.getLong("id"));
				Long conmBillId = orderEntry.getLong("billentry.conbillid");
				Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
				if (conmToOrderIds == null) {
					conmToOrderIds = new HashSet<>(16);
					conmToOrderIds.add(orderEntry.getLong("id"));
					conmIdToOrderIdsMap.put(conmBillId, conmToOrderIds);
				} else {
					conmToOrderIds.add(orderEntry.getLong("id"));
				}
			}
			// Attaches every order found for a contract, adding to orders linked earlier from the
			// service results.
			for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillAmtMap.entrySet()) {
				Long conmBillId = entrySet.getKey();
				Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
				if (conmToOrderIds == null) {
					continue;
				}
				entrySet.getValue().getOrderBillIds().addAll(conmToOrderIds);
			}
			// Reloads all entries of those orders to learn every contract each order touches, not
			// only the collected ones.
			DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill",
					"id,billentry.conbillid", new QFilter[] { new QFilter("id", "in", orderIds) });
			for (DynamicObject order : purOrderBills) {
				Long orderId = order.getLong("id");
				Long conmBillId = order.getLong("billentry.conbillid");
				Set<Long> upConmIds = orderIdToConmIdsMap.get(orderId);
				if (upConmIds == null) {
					upConmIds = new HashSet<>(16);
					upConmIds.add(conmBillId);
					orderIdToConmIdsMap.put(orderId, upConmIds);
				} else {
					upConmIds.add(conmBillId);
				}
			}

			// Orders tied to exactly one contract go into purOrderIds so loadNeedCtrlFinBillInfos
			// loads their applications.
			Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
			for (Map.Entry<Long, Set<Long>> entrySet : orderIdToConmIdsMap.entrySet()) {
				if (entrySet.getValue().size() > 1) {
					hadMultiConmsOrderId.add(entrySet.getKey());
				} else {
					purOrderIds.add(entrySet.getKey());
				}
			}
			// Any contract sharing an order with another contract is removed from control.
			Set<Long> hadmulitConmIds = new HashSet<>(16);
			for (Map.Entry<Long, Set<Long>> entrySet : conmIdToOrderIdsMap.entrySet()) {
				for (Long orderId : hadMultiConmsOrderId) {
					if (entrySet.getValue().contains(orderId)) {
						hadmulitConmIds.add(entrySet.getKey());
					}
				}
			}
			for (Long conmId : hadmulitConmIds) {
				conmBillAmtMap.remove(conmId);
			}
			// The iterator's remove avoids ConcurrentModificationException; contracts left with no
			// orders are dropped here.
			Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmBillAmtMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, ConmBillInfo> next = iterator.next();
				ConmBillInfo conmBillInfo = next.getValue();
				if (conmBillInfo.getOrderBillIds().size() == 0) {
					iterator.remove();
				}
			}

		}

	}

	/**
	 * Loads amount precision for each currency used by the core bills, keyed by currency id;
	 * currencies not found are simply absent.
	 */
	private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
		Set<Long> currencyIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			currencyIds.add(entrySet.getValue().getCurrencyId());
		}
		Map<Long, Integer> precisions = new HashMap<>(16);
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
				new QFilter[] { new QFilter("id", "in", currencyIds) });
		for (DynamicObject currency : currencys) {
			precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
		}
		return precisions;
	}

	/**
	 * Replaces supplier ids on core bill and contract infos with master ids and returns the
	 * id-to-master map doValidate uses to rebuild keys from application entries.
	 */
	private Map<Long, Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo,
			Map<Long, ConmBillInfo> conmBillInfoMap) {
		Set<Long> supplierIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			supplierIds.add(entrySet.getValue().getSupplierId());
		}
		Map<Long, Long> supplierMasterIds = new HashMap<>(16);
		DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
				new QFilter[] { new QFilter("id", "in", supplierIds) });
		for (DynamicObject supplier : suppliers) {
			supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
		}
		// Suppliers missing from bd_supplier keep their own id.
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			CoreBillInfo info = entrySet.getValue();
			info.setSupplierId(supplierMasterIds.getOrDefault(info.getSupplierId(), info.getSupplierId()));
		}
		// The keys are rebuilt with the master ids, which loadNeedCtrlFinBillInfos and doValidate look up.
		Map<String, CoreBillInfo> byMasterId = new HashMap<>(16);
		for (CoreBillInfo info : coreBillInfo.values()) {
			byMasterId.put(info.getCoreBillId() + "_" + info.getOrgId() + "_" + info.getSupplierId() + "_" + info.getCurrencyId(), info);
		}
		coreBillInfo.clear();
		coreBillInfo.putAll(byMasterId);
		// Contract infos need master ids too, since loadNeedCtrlFinBillInfos compares them with
		// entry.e_asstact.masterid.
		for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillInfoMap.entrySet()) {
			ConmBillInfo info = entrySet.getValue();
			info.setSupplierId(supplierMasterIds.getOrDefault(info.getSupplierId(), info.getSupplierId()));
		}
		return supplierMasterIds;
	}

	/**
	 * execcontrol number is 'SZJK-PRE-0079' enable is true,return true; else ;
	 * return false;
	 */
	private boolean isExeccontrolOpen() {
		// Looks up a single control record by its fixed number and reads its enable flag.
		DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
				new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0079" }) });
		// With no record, the check is off.
		if (execcontrol == null) {
			return false;
		}
		return execcontrol.getBoolean("enable");
	}
}
