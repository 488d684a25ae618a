/*
 * Supports settlement between payable bills and their counter bills. Several methods forward
 * straight to CommonSettleServiceHelper, while the rest look up candidate bills. One group starts
 * from payable bills and collects the core bill numbers or contract numbers of their detail rows
 * along with the bills' org ids. It then queries paid bills or payment bills that match and groups
 * the found ids by the settle model read from each org's parameters under "ap_003", using "1" when
 * the org has no parameters. Another group goes the other way, from payment bill ids or known
 * numbers to payable bill ids, which the newer overloads group by org.
 */
package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleServiceHelper {

    /**
     * saveSettleRecord and converVO2Dyn fix the second argument of the common helper to false; the
     * other delegates pass their arguments unchanged.
     */
    public static List<Object> saveSettleRecord(DynamicObject[] results) {
        return CommonSettleServiceHelper.saveSettleRecord(results, false);
    }

    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                              SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
    }

    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                  SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                          SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
    }

    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList) {
        return CommonSettleServiceHelper.converVO2Dyn(resultList, false);
    }

    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        return CommonSettleServiceHelper.converDyn2VO(result);
    }


    /**
     * Returns the main entity first and the assist entity second; the self relations give the same
     * entity twice, and an unmatched relation gives an empty list. Example: APARSETTLE gives
     * ap_finapbill then ar_finarbill.
     */
    public static List<String> getEntityByRelation(String settleRelation) {
        List<String> list = new ArrayList<>();
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("cas_paybill");
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("ap_finapbill");
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            list.add("cas_paybill");
            list.add("cas_paybill");
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("ar_finarbill");
        }

        return list;
    }

    /**
     * 按核心单据号查询与应付单关联的已付款单
     *
     * @param apBills 应付单
     */
    @Deprecated
    public static Set<Long> getPaidBillIdsByCoreBill(DynamicObject[] apBills) {
        Set<Long> paidBillIds = new HashSet<>(8);
        if (apBills == null || apBills.length == 0) {
            return paidBillIds;
        }
        // Passes an empty parameter map, then merges every settle model group into one set, so the
        // grouping has no effect on the returned ids.
        Map<String, Set<Long>> asstBillIdByModelMap = SettleServiceHelper.getPaidBillIdsByCoreBill(
                Arrays.asList(apBills), new HashMap<>(2));
        for (Map.Entry<String, Set<Long>> entrySet : asstBillIdByModelMap.entrySet()) {
            paidBillIds.addAll(entrySet.getValue());
        }
        return paidBillIds;
    }

    /**
     * 按核心单据号查询与应付单关联的已付款单
     *
     * @param apBills          应付单
     * @param appParametersMap 按组织ID的应付参数
     * @return Map<结算模式, paid ID>
     */
    public static Map<String, Set<Long>> getPaidBillIdsByCoreBill(
            List<DynamicObject> apBills, Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        // An empty bill list returns an empty map without querying.
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }
        Set<String> coreBillNos = new HashSet<>(8);
        Set<String> coreBillSeqs = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            // The org id is collected for every bill, even one whose rows all lack core bill data,
            // so it still widens the org filter.
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry
                        .getString("corebillentryseq");
                // A row counts only when both its core bill number and its core entry sequence are
                // filled.
                if (StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
                    continue;
                }
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);
            }
        }
        // The sequences serve only as this gate; the query filters on core bill numbers alone.
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // 查询款项类型为可预付的单据
            QFilter[] paidFilter = new QFilter[]{
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("paymenttype.ispartpayment", "=", '1'),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("org", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };
            // Rows come sorted by bizdate, and try-with-resources closes the data set even when
            // grouping throws.
            try (DataSet apPaidDataSet = QueryServiceHelper.queryDataSet("query_paid_bill",
                    "ap_paidbill", "id,org", paidFilter, "bizdate")) {
                // Paid bills are grouped by their header org.
                splitResultBySettleModel(result, appParametersMap, apPaidDataSet, "org");
            }
        }
        return result;
    }

    /**
     * 按核心单据号查询与应付单关联的付款单
     *
     * @param apBills 应付单
     */
    @Deprecated
    public static Set<Long> getPayBillIdsByCoreBill(DynamicObject[] apBills) {
        Set<Long> payBillIds = new HashSet<>(8);
        if (apBills == null || apBills.length == 0) {
            return payBillIds;
        }
        // Same flattening as the paid-bill wrapper: all settle model groups end up in one set.
        Map<String, Set<Long>> asstBillIdByModelMap = SettleServiceHelper.getPayBillIdsByCoreBill(
                Arrays.asList(apBills), new HashMap<>(2));
        for (Map.Entry<String, Set<Long>> entrySet : asstBillIdByModelMap.entrySet()) {
            payBillIds.addAll(entrySet.getValue());
        }
        return payBillIds;
    }

    /**
     * 按核心单据号查询与应付单关联的付款单
     *
     * @param apBills          应付单
     * @param appParametersMap 按组织ID的应付参数
     * @return Map<结算模式, pay ID>
     */
    public static Map<String, Set<Long>> getPayBillIdsByCoreBill(
            List<DynamicObject> apBills, Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }
        Set<String> coreBillNos = new HashSet<>(8);
        Set<String> coreBillSeqs = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry
                        .getString("corebillentryseq");
                if (StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
                    continue;
                }
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);
            }
        }
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // 查询款项类型为可预付的单据
            QFilter[] payFilter = new QFilter[]{
                    new QFilter("billstatus", "in", new String[]{"D", "F", "I"}),
                    new QFilter("paymenttype.ispartpayment", "=", '1'),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.settleorg", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };
            // Selecting an entry field gives one row per matching entry, so a bill id can repeat;
            // the sets in the result keep it once.
            try (DataSet apPayDataSet = QueryServiceHelper.queryDataSet("query_pay_bill",
                    "cas_paybill",
                    "id,entry.settleorg",
                    payFilter, "bizdate")) {
                // Grouping reads the org from the entry's settlement org column.
                splitResultBySettleModel(result, appParametersMap, apPayDataSet, "entry.settleorg");
            }
        }
        return result;
    }

    /**
     * 按合同号查询与应付单关联的付款单
     *
     * @param apBills          应付单
     * @param appParametersMap 按组织ID的应付参数
     * @return Map<结算模式, pay ID>
     */
    public static Map<String, Set<Long>> getPayBillIdsByConBill(
            List<DynamicObject> apBills, Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }
        // Only contract numbers are collected here, and rows with an empty contract number are
        // skipped.
        Set<String> conBillNos = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String conBillNo = mainEntry.getString("e_conbillnumber");
                if (StringUtils.isEmpty(conBillNo)) {
                    continue;
                }
                conBillNos.add(conBillNo);
            }
        }
        // With no contract numbers, the query is skipped and an empty map is returned.
        if (conBillNos.size() > 0) {
            // 查询款项类型为可预付的单据
            QFilter[] payFilter = new QFilter[]{
                    new QFilter("billstatus", "in", new String[]{"D", "F", "I"}),
                    new QFilter("paymenttype.ispartpayment", "=", '1'),
                    new QFilter("entry.conbillnumber", "in", conBillNos),
                    new QFilter("entry.settleorg", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };

            try (DataSet apPayDataSet = QueryServiceHelper.queryDataSet("query_pay_bill",
                    "cas_paybill",
                    "id,entry.settleorg,entry.e_corebilltype,entry.e_corebillno",
                    payFilter, "bizdate")) {

                for (Row apPay : apPayDataSet) {
                    Long billId = apPay.getLong("id");
                    String coreBillType = apPay.getString("entry.e_corebilltype");
                    String coreBillNo = apPay.getString("entry.e_corebillno");
                    // 已关联采购订单的付款单跳过
                    if ("pm_purorderbill".equals(coreBillType) && !StringUtils.isEmpty(coreBillNo)) {
                        continue;
                    }
                    // appParametersMap must not be null; orgs absent from it fall back to settle
                    // model "1".
                    Map<String, Object> orgParametersMap = appParametersMap.get(apPay.getLong("entry.settleorg"));
                    String settleModel = "1";
                    if (!ObjectUtils.isEmpty(orgParametersMap)) {
                        // If the org's parameters lack "ap_003", the id is filed under a null key,
                        // which HashMap allows.
                        settleModel = (String) orgParametersMap.get("ap_003");
                    }
                    // getOrDefault hands back a fresh set for a new model and the put stores it;
                    // for an existing model, the put rewrites the same set. Example: ids 5 and 6
                    // under model "2" end as {"2": [5, 6]}.
                    Set<Long> asstBillIds = result.getOrDefault(settleModel, new HashSet<>(64));
                    asstBillIds.add(billId);
                    result.put(settleModel, asstBillIds);
                }
            }
        }
        return result;
    }

    /**
     * Shared by the paid-bill and payment-bill lookups. orgKey names the column holding the org
     * id, and ids are added into result in place, keyed by settle model with the same fallback to
     * "1".
     */
    private static void splitResultBySettleModel(Map<String, Set<Long>> result,
                                                 Map<Long, Map<String, Object>> appParametersMap, DataSet dataSet, String orgKey) {
        for (Row apPay : dataSet) {
            Long billId = apPay.getLong("id");
            Map<String, Object> orgParametersMap = appParametersMap.get(apPay.getLong(orgKey));
            String settleModel = "1";
            if (!ObjectUtils.isEmpty(orgParametersMap)) {
                settleModel = (String) orgParametersMap.get("ap_003");
            }
            Set<Long> asstBillIds = result.getOrDefault(settleModel, new HashSet<>(64));
            asstBillIds.add(billId);
            result.put(settleModel, asstBillIds);
        }
    }

    /**
     * 获取与付款单关联的的应付单据
     *
     * @param payBillIds 付款单ID
     * @return 应付单ID
     */
    @Deprecated
    public static Set<Long> getFinApBillIdsByCoreBill(Set<Long> payBillIds) {
        if (ObjectUtils.isEmpty(payBillIds)) {
            return new HashSet<>(2);
        }
        Set<Long> apBillIds = new HashSet<>(payBillIds.size());
        Set<Long> settleOrgIds = new HashSet<>(2);
        Set<String> coreBillNos = new HashSet<>(2);
        // Reads every entry of the given payment bills and gathers their settlement orgs and core
        // bill numbers; entries without a core bill number still add their org.
        try (DataSet payDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-paybill", "cas_paybill",
                "id,entry.settleorg,entry.e_corebillno", new QFilter[]{new QFilter("id", "in", payBillIds)}, "")) {
            for (Row row : payDataSet) {
                settleOrgIds.add(row.getLong("entry.settleorg"));
                String eCoreBillNo = row.getString("entry.e_corebillno");
                if (ObjectUtils.isEmpty(eCoreBillNo)) {
                    continue;
                }
                coreBillNos.add(eCoreBillNo);
            }
        }

        // Without any core bill number, the payable query is skipped and an empty set is returned.
        if (!coreBillNos.isEmpty()) {
            // Payable bills must be in status C and have a detail row that carries one of the core
            // numbers and an unsettled amount other than zero.
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.corebillno", "in", coreBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            // The org condition is added only when orgs were found; otherwise payable bills of
            // every org match.
            if (settleOrgIds.size() > 0) {
                filter.and(new QFilter("org", "in", settleOrgIds));
            }
            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-apbill", "ap_finapbill",
                    "id", new QFilter[]{filter}, "")) {
                for (Row row : apDataSet) {
                    apBillIds.add(row.getLong("id"));
                }
            }
        }
        return apBillIds;
    }

    /**
     * 按核心单据号获取应付单据
     *
     * @param settleOrgIds 结算组织ID
     * @param coreBillNos  核心单据号
     * @return key orgId
     */
    public static Map<Long, Set<Long>> getFinApBillIdsByCoreBill(Set<Long> settleOrgIds, Set<String> coreBillNos) {
        Map<Long, Set<Long>> idMap = new HashMap<>(2);
        // Both sets must be non-null, since coreBillNos is tested here and settleOrgIds is sized
        // below; an empty settleOrgIds drops the org condition.
        if (!coreBillNos.isEmpty()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.corebillno", "in", coreBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            if (settleOrgIds.size() > 0) {
                filter.and(new QFilter("org", "in", settleOrgIds));
            }
            // A bill with several matching rows can come back more than once, and the set per org
            // keeps its id once.
            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-apbill",
                    "ap_finapbill", "id,org", new QFilter[]{filter}, "")) {

                for (Row row : apDataSet) {
                    Long orgId = row.getLong("org");
                    Long id = row.getLong("id");
                    // Example: rows (org 1, id 10), (org 1, id 11) and (org 2, id 12) give {1:
                    // [10, 11], 2: [12]}.
                    Set<Long> ids = idMap.get(orgId);
                    if (ids == null) {
                        ids = new HashSet<>(2);
                    }
                    ids.add(id);
                    idMap.put(orgId, ids);
                }
            }
        }
        return idMap;
    }

    /**
     * 获取与付款合同关联的的应付单据
     *
     * @param settleOrgIds 结算组织ID
     * @param conBillNos   合同号
     * @return key orgId
     */
    public static Map<Long, Set<Long>> getFinApBillIdsByConBill(Set<Long> settleOrgIds, Set<String> conBillNos) {
        Map<Long, Set<Long>> idMap = new HashMap<>(2);
        // Same lookup as the core-number overload, but matched on the detail row's contract
        // number, with the same status, unsettled amount and optional org conditions.
        if (!conBillNos.isEmpty()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.e_conbillnumber", "in", conBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            if (settleOrgIds.size() > 0) {
                filter.and(new QFilter("org", "in", settleOrgIds));
            }
            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByConBill-query-apbill",
                    "ap_finapbill", "id,org", new QFilter[]{filter}, "")) {

                for (Row row : apDataSet) {
                    Long orgId = row.getLong("org");
                    Long id = row.getLong("id");
                    // Groups ids by org, creating the set the first time an org appears.
                    Set<Long> ids = idMap.get(orgId);
                    if (ids == null) {
                        ids = new HashSet<>(2);
                    }
                    ids.add(id);
                    idMap.put(orgId, ids);
                }
            }
        }
        return idMap;
    }
}
