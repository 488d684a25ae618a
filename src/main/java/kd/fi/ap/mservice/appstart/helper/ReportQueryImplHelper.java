/*
 * Supports the report query service by validating report query parameters and turning loosely
 * typed parameter maps into typed report parameters. The validate methods gather every problem as
 * a localized message and return the list, which is empty when valid, instead of throwing. The
 * aging validation also resolves the aging group and stores it in principleProcessParam under
 * groupId. acctageRptCustomParamExchange then reads groupId from there, so validation must run
 * first. The sum-report conversion loads the latest qualifying close record per organization when
 * the caller supplies no close information.
 */
package kd.fi.ap.mservice.appstart.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SumRptParam;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

public class ReportQueryImplHelper {


    /**
     * Checks only that both column sets are present and non-empty; it returns up to two messages.
     */
    public static List<String> validateReportQueryParam(ReportQueryParam param) {
        List<String> result = new ArrayList<String>(8);
        // 校验显示字段
        Set<String> showKeyCols = param.getShowKeyCols();
        if (showKeyCols == null || showKeyCols.isEmpty()) {
            result.add(ResManager.loadKDString("报表数据查询参数中的显示字段不能为空。", "ReportQueryImplHelper_0", "fi-ap-mservice", new Object[0]));
        }
        // 校验数值类显示字段
        Set<String> showQtyCols = param.getShowQtyCols();
        if (showQtyCols == null || showQtyCols.isEmpty()) {
            result.add(ResManager.loadKDString("报表数据查询参数中的数值类显示字段不能为空。", "ReportQueryImplHelper_1", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }


    /**
     * A null map yields only the single "business parameter empty" message. Otherwise each missing
     * key (orgIds, startDate, stopDate, billScope) adds its own message, so all four can be
     * reported at once. An empty billScope string counts as missing.
     */
    public static List<String> validateSumReportCustomParam(Map<String, Object> customParam) {
        List<String> result = new ArrayList<String>(8);
        if (customParam != null) {
            List<Long> orgIds = (List<Long>) customParam.get("orgIds");
            if (orgIds == null || orgIds.isEmpty()) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的组织ID不能为空。", "ReportQueryImplHelper_2", "fi-ap-mservice", new Object[0]));
            }
            Object startDate = customParam.get("startDate");
            if (startDate == null) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的开始日期不能为空。", "ReportQueryImplHelper_3", "fi-ap-mservice", new Object[0]));
            }
            Object stopDate = customParam.get("stopDate");
            if (stopDate == null) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的结束日期不能为空。", "ReportQueryImplHelper_4", "fi-ap-mservice", new Object[0]));
            }
            String billScope = (String) customParam.get("billScope");
            if (billScope == null || "".equals(billScope)) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的数据范围不能为空。", "ReportQueryImplHelper_5", "fi-ap-mservice", new Object[0]));
            }
        } else {
            result.add(ResManager.loadKDString("报表数据查询参数中的业务参数不能为空。", "ReportQueryImplHelper_6", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }


    public static List<String> validateAcctageReportCustomParam(Map<String, Object> customParam, Map<String, Object> principleProcessParam) {
        List<String> result = new ArrayList<String>(8);
        // 账龄报表
        boolean isAp = "true".equals(principleProcessParam.get("isAp"));
        if (customParam != null) {
            List<Long> orgIds = (List<Long>) customParam.get("orgIds");
            if (orgIds == null || orgIds.isEmpty()) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的组织ID不能为空。", "ReportQueryImplHelper_2", "fi-ap-mservice", new Object[0]));
            }
            Set<String> entities = (Set<String>) customParam.get("entities");
            if (entities == null || entities.isEmpty()) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的数据范围不能为空。", "ReportQueryImplHelper_5", "fi-ap-mservice", new Object[0]));
            }
            Object queryDate = customParam.get("queryDate");
            if (queryDate == null) {
                result.add(ResManager.loadKDString("报表数据查询参数中的业务参数包含的查询日期不能为空。", "ReportQueryImplHelper_7", "fi-ap-mservice", new Object[0]));
            }
            // 查询账龄分组
            if (orgIds != null && !orgIds.isEmpty()) {
                // The group lookup runs only with a non-empty orgIds, because it queries base data
                // for the first organization in the list.
                QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
                // 应收按分组类型过滤
                if (!isAp) {
                    // For receivables, only groups whose grouptype matches "1" through ftlike
                    // count as candidates; payables take every enabled group.
                    filter.and(new QFilter("grouptype", "ftlike", "1"));
                }
                String entityName = isAp ? "ap_accrualaging" : "ar_accrualaging";
                DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, orgIds.get(0), filter, "id,isdefault");
                List<Long> groupIds = new ArrayList<>(8);
                long defaultGroupId = 0L;
                for (DynamicObject standardGroup : standardGroups) {
                    long standardGroupId = standardGroup.getLong("id");
                    boolean isDefault = standardGroup.getBoolean("isdefault");
                    groupIds.add(standardGroupId);
                    // If several groups are marked default, only the first one in query order is
                    // taken. 0 stays the "no default found" marker.
                    if (isDefault && defaultGroupId == 0L) {
                        defaultGroupId = standardGroupId;
                    }
                }
                // 获取账龄分组
                Long groupId = (Long) customParam.get("groupId");
                // A null or 0 groupId falls back to the default group, which fails if none exists.
                // Any other ID must be among the enabled groups just queried. Example: enabled
                // groups {11, 12} with 12 as default; groupId null stores 12, groupId 11 stores
                // 11, and groupId 13 adds an error.
                if (groupId == null || groupId == 0L) {
                    if (defaultGroupId == 0L) {
                        result.add(ResManager.loadKDString("没有默认的账龄分组，请先维护账龄分组设置。", "ReportQueryImplHelper_8", "fi-ap-mservice", new Object[0]));
                    } else {
                        principleProcessParam.put("groupId", defaultGroupId);
                    }
                } else if (!groupIds.contains(groupId)) {
                    result.add(ResManager.loadKDString("参数中的账龄分组ID不可用，请先维护账龄分组设置。", "ReportQueryImplHelper_9", "fi-ap-mservice", new Object[0]));
                } else {
                    principleProcessParam.put("groupId", groupId);
                }
            }
        } else {
            result.add(ResManager.loadKDString("报表数据查询参数中的业务参数不能为空。", "ReportQueryImplHelper_6", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }


    /**
     * 自定义参数转换
     *
     * @param customParam
     * @return 汇总报表参数
     */
    public static SumRptParam sumRptCustomParamExchange(Map<String, Object> customParam) {
        // Boolean options read as null-safe flags that default to false when absent. apSys,
        // showMainCurrency and the list, string and date values are cast and passed through as
        // given.
        SumRptParam sumRptParam = new SumRptParam();
        sumRptParam.setApSys((Boolean) customParam.get("apSys"));
        sumRptParam.setOrgIds((List<Long>) customParam.get("orgIds"));
        sumRptParam.setAsstactType((String) customParam.get("asstactType"));
        sumRptParam.setAsstactIds((List<Long>) customParam.get("asstactIds"));
        sumRptParam.setCurrencyIds((List<Long>) customParam.get("currencyIds"));
        sumRptParam.setStartDate((Date) customParam.get("startDate"));
        sumRptParam.setStopDate((Date) customParam.get("stopDate"));
        sumRptParam.setBillScope((String) customParam.get("billScope"));
        sumRptParam.setIsdetail(customParam.get("isDetail") != null && (Boolean) customParam.get("isDetail"));
        sumRptParam.setNotShowZero(customParam.get("notShowZero") != null && (Boolean) customParam.get("notShowZero"));
        sumRptParam.setNotShowNull(customParam.get("notShowNull") != null && (Boolean) customParam.get("notShowNull"));
        sumRptParam.setNotShowNullAndZero(customParam.get("notShowNullAndZero") != null && (Boolean) customParam.get("notShowNullAndZero"));
        sumRptParam.setShowMainCurrency((Boolean) customParam.get("showMainCurrency"));
        sumRptParam.setContainsPrepaid(customParam.get("containsPrepaid") != null && (Boolean) customParam.get("containsPrepaid"));
        sumRptParam.setOnlyContainsAmount(customParam.get("onlyContainsAmount") != null && (Boolean) customParam.get("onlyContainsAmount"));
        Map<Long, Map<Long, Date>> closeInfoMap = (Map<Long, Map<Long, Date>>) customParam.get("closeInfoMap");
        // Caller-supplied close info is used as is, together with its minCloseDate. Otherwise
        // close info is computed here from close records.
        if (closeInfoMap != null && !closeInfoMap.isEmpty()) {
            sumRptParam.setCloseInfoMap(closeInfoMap);
            sumRptParam.setMinCloseDate((Date) customParam.get("minCloseDate"));
        } else {
            List<Long> orgIds = sumRptParam.getOrgIds();
            closeInfoMap = new HashMap(orgIds.size());
            Date minCloseDate = null;
            // 取结账日期不晚于该日期的结账记录
            Date balanceDate = DateUtils.getDataFormat(DateUtils.getLastDay(sumRptParam.getStartDate(), 1), false);
            // Only close records of the requested organizations whose close date is on or before
            // balanceDate are loaded. ap_closerecord is used for payables, ar_closerecord
            // otherwise.
            QFilter filters = new QFilter("org", "in", orgIds);
            filters.and("closedate", "<=", balanceDate);
            DynamicObject[] closeRecordDescs = BusinessDataServiceHelper.load(sumRptParam.isApSys() ? "ap_closerecord" : "ar_closerecord",
                    "id,org,closedate", new QFilter[]{filters}, "closeDate desc");
            // groupingBy keeps the load order inside each organization's list, and records are
            // sorted by close date descending. So get(0) is that organization's latest qualifying
            // close record.
            Map<Long, List<DynamicObject>> orgDOMap = Arrays.stream(closeRecordDescs).collect(Collectors.groupingBy((e) -> e.getLong("org.id")));
            for (Map.Entry<Long, List<DynamicObject>> entry : orgDOMap.entrySet()) {
                Map<Long, Date> closeMap = new HashMap(8);
                Long key = entry.getKey();
                DynamicObject value = entry.getValue().get(0);
                // minCloseDate starts at the current time on the first organization and is lowered
                // to the earliest of the chosen close dates. With no matching records it stays
                // null, and closeInfoMap stays empty.
                if (minCloseDate == null) {
                    minCloseDate = new Date();
                }
                Date closeDate = value.getDate("closedate");
                // Each organization maps to a one-entry map from the close record ID to its close
                // date. Example: org 7 with records dated D1 later than D2 keeps only D1, and
                // minCloseDate becomes D1 if it is the earliest across organizations.
                closeMap.put(value.getLong("id"), closeDate);
                closeInfoMap.put(key, closeMap);
                if (minCloseDate.after(closeDate)) {
                    minCloseDate = closeDate;
                }
            }
            sumRptParam.setCloseInfoMap(closeInfoMap);
            sumRptParam.setMinCloseDate(minCloseDate);
        }
        return sumRptParam;
    }


    /**
     * Builds the aging report parameter from the caller's map, plus the aging group ID that
     * validateAcctageReportCustomParam placed in principleProcessParam.
     */
    public static AcctageParam acctageRptCustomParamExchange(Map<String, Object> customParam, Map<String, Object> principleProcessParam) {
        AcctageParam acctageParam = new AcctageParam();
        acctageParam.setOrgIds((List<Long>) customParam.get("orgIds"));
        acctageParam.setCurrencyIds((List<Long>) customParam.get("currencyIds"));
        acctageParam.setAsstactType((String) customParam.get("asstactType"));
        acctageParam.setAsstactPks((List<Long>) customParam.get("asstactPks"));
        acctageParam.setEntities((Set<String>) customParam.get("entities"));
        acctageParam.setEntryName((String) customParam.get("entryName"));
        acctageParam.setQueryDate((Date) customParam.get("queryDate"));
        acctageParam.setPaymentType((String) customParam.get("paymentType"));
        acctageParam.setPaymentTypePks((List<Long>) customParam.get("paymentTypePks"));
        // filters are set only when present, so the parameter keeps its own default otherwise.
        if (customParam.get("filters") != null) {
            acctageParam.setFilters((List) customParam.get("filters"));
        }
        acctageParam.setHyperLinkClick(customParam.get("isHyperLinkClick") != null && (Boolean) customParam.get("isHyperLinkClick"));
        // recoverHistoryData defaults to true when absent, unlike the other flags, which default
        // to false.
        acctageParam.setRecoverHistoryData(customParam.get("recoverHistoryData") == null || (Boolean) customParam.get("recoverHistoryData"));
        acctageParam.setShowLocalAmt(customParam.get("isShowLocalAmt") != null && (Boolean) customParam.get("isShowLocalAmt"));
        acctageParam.setShowByBill(customParam.get("isShowByBill") != null && (Boolean) customParam.get("isShowByBill"));
        acctageParam.setContainsUnaudit(customParam.get("containsUnaudit") != null && (Boolean) customParam.get("containsUnaudit"));
        acctageParam.setOnlyContainsAmount(customParam.get("isOnlyContainsAmount") != null && (Boolean) customParam.get("isOnlyContainsAmount"));
        String compareDateField = (String) customParam.get("compareDateField");
        String compareDateAlias = (String) customParam.get("compareDateAlias");
        // The compare-date field and alias are taken only as a pair. If either is empty, both
        // become bizdate; for example, field duedate with no alias ends up as bizdate/bizdate.
        if (StringUtils.isEmpty(compareDateField) || StringUtils.isEmpty(compareDateAlias)) {
            compareDateField = "bizdate";
            compareDateAlias = "bizdate";
        }
        acctageParam.setCompareDateField(compareDateField, compareDateAlias);
        List<Long> billTypeIds = (List<Long>) customParam.get("billTypeIds");
        // The bill type IDs are resolved to bos_billtype rows with only the id field. When the
        // list is null or empty, no bill types are set.
        if (billTypeIds != null && !billTypeIds.isEmpty()) {
            DynamicObjectCollection billTypesDO = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{new QFilter("id", "in", billTypeIds)});
            acctageParam.setBillTypes(billTypesDO);
        }
        boolean isAp = "true".equals(principleProcessParam.get("isAp"));
        List<AcctageGroup> groups = new ArrayList(8);
        // groupId may be stored as a Long or a String, since it is parsed from its toString form.
        Long groupId = Long.parseLong(principleProcessParam.get("groupId").toString());
        String entityName = isAp ? "ap_accrualaging" : "ar_accrualaging";
        DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupId, entityName);
        // If the group cannot be loaded, the parameter gets an empty group list rather than an
        // error.
        if (agingGroup != null) {
            DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // Each group entry becomes an aging section: its name, its start day, and an end
                // day that is null when e_isdaymore is set and e_endday otherwise.
                AcctageGroup group = new AcctageGroup(entry.getString("e_section"), entry.getInt("e_startday"), entry.getBoolean("e_isdaymore") ? null : Integer.valueOf(entry.getInt("e_endday")));
                groups.add(group);
            }
        }
        acctageParam.setGroups(groups);
        return acctageParam;
    }
}
