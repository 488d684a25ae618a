/*
 * Runs a configurable report query. When principleProcessParam carries a reportType,
 * validatorByType first rejects missing required input. handleByType then fills defaults (config
 * id, key and quantity columns) and swaps the raw custom map for one typed parameter object. query
 * copies the prepared ReportQueryParam into a QueryParam, loads the scmc_report_conf record named
 * by the config id, builds a ReportDataCtx and runs ReportQuery with a DataSetOutputHandle. The
 * result is read back from the context's current job by the handle's output id. Validation must
 * run before handling, because handling clears the raw keys the validators read.
 */
package kd.fi.ap.mservice.appstart.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;
import kd.bplat.scmc.report.util.ReportQuery;
import kd.fi.ap.mservice.appstart.helper.ReportQueryImplHelper;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.vo.SumRptParam;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;
import kd.sdk.fi.arapcommon.service.IArApReportQueryService;

/**
 * @Description : 应付应收报表查询插件服务
 */
public class ArApReportQueryServiceImpl implements IArApReportQueryService {


    @Override
    public DataSet query(ReportQueryParam queryParam) {
        // Without a non-empty principle map and a reportType entry, no validation or preprocessing
        // happens, and the caller's columns, config id and custom map reach the report engine as
        // given.
        Map<String, Object> principleProcessParam = queryParam.getPrincipleProcessParam();
        if (principleProcessParam != null && !principleProcessParam.isEmpty()) {
            Object reportType = principleProcessParam.get("reportType");
            if (reportType != null) {
                // The report type is cast to String; a type name outside the six handled by the
                // switches passes both steps unchanged.
                String reportName = (String) reportType;
                // 根据报表类型做入参校验
                validatorByType(reportName, queryParam);
                // 根据报表类型做入参预处理
                handleByType(reportName, queryParam);
            }
        }
        QueryParam param = new QueryParam();
        param.setCommonFs(queryParam.getCommonFs());
        // Loaded only after handleByType, so that a null or zero config id has already been
        // replaced by a type-specific default.
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(queryParam.getConfigId(), "scmc_report_conf");
        param.setConf(conf);
        param.setCustomParam(queryParam.getCustomParam());
        param.setShowKeyCols(queryParam.getShowKeyCols());
        param.setShowQtyCols(queryParam.getShowQtyCols());
        param.setSumKeyCols(queryParam.getSumKeyCols());
        param.setShowTotalQty(queryParam.isShowTotalQty());
        ReportDataCtx reportDataCtx = ReportQuery.buildReportDataCtx(param);
        // The handle's output id is the only link to the resulting DataSet, so it is read from the
        // same context's current job after query returns.
        DataSetOutputHandle handle = new DataSetOutputHandle();
        ReportQuery.query(reportDataCtx, handle);

        return reportDataCtx.getCurrentJob().readDataSet(handle.getOutId());
    }


    /**
     * 按照报表类型做所有必填字段的申明 -- 校验
     *
     * @param type       报表类型
     * @param queryParam 报表参数
     */
    private void validatorByType(String type, ReportQueryParam queryParam) {
        // Every branch gathers all messages from the common check plus a type-specific
        // custom-parameter check and throws one KDBizException with them joined by newlines, so
        // the caller sees every problem at once. Summary and detail types share the sum-report
        // custom check; the aging types also pass principleProcessParam to theirs.
        switch (type) {
            case "APSUM":
            case "ARSUM":
                List<String> result = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> customParam = queryParam.getCustomParam();
                result.addAll(ReportQueryImplHelper.validateSumReportCustomParam(customParam));
                if (!result.isEmpty()) {
                    throw new KDBizException(String.join("\n", result));
                }
                break;
            case "APDETAIL":
            case "ARDETAIL":
                List<String> result2 = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> customParam2 = queryParam.getCustomParam();
                result2.addAll(ReportQueryImplHelper.validateSumReportCustomParam(customParam2));
                if (!result2.isEmpty()) {
                    throw new KDBizException(String.join("\n", result2));
                }
                break;
            case "APACCTAGE":
            case "ARACCTAGE":
                List<String> result3 = ReportQueryImplHelper.validateReportQueryParam(queryParam);
                Map<String, Object> customParam3 = queryParam.getCustomParam();
                Map<String, Object> principleProcessParam = queryParam.getPrincipleProcessParam();
                // Aging validation also reads principleProcessParam, which handleByType later uses
                // for isAp and for the AcctageParam conversion.
                result3.addAll(ReportQueryImplHelper.validateAcctageReportCustomParam(customParam3, principleProcessParam));
                if (!result3.isEmpty()) {
                    throw new KDBizException(String.join("\n", result3));
                }
                break;
        }
    }

    /**
     * 按报表类型处理数据
     *
     * @param type       报表类型
     * @param queryParam 报表参数
     */
    private void handleByType(String type, ReportQueryParam queryParam) {
        // Each branch turns flags into real Booleans (absent or null becomes false) and defaults
        // the config id when it is null or 0. It fills default key and quantity column sets only
        // when the caller gave none. Last, it replaces the custom map's contents with a single
        // entry keyed by the parameter class's fully qualified name.
        switch (type) {
            case "APSUM":
            case "ARSUM":
                // 汇总报表扩展入参特殊处理
                Map<String, Object> customParam = queryParam.getCustomParam();
                // A missing apSys is written back as false, so the later conversion sees an
                // explicit value; the flag also picks which of two fixed config ids is used.
                boolean apSys = customParam.get("apSys") != null && (boolean) customParam.get("apSys");
                customParam.put("apSys", apSys);
                boolean showMainCurrency = customParam.get("showMainCurrency") != null && (boolean) customParam.get("showMainCurrency");
                customParam.put("showMainCurrency", showMainCurrency);
                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    // A caller-supplied non-zero config id is kept; only null or 0 is replaced.
                    queryParam.setConfigId(apSys ? 1401465251689417728L : 1419292205813630976L);
                }

                // 特殊处理显示列
                Set<String> showKeyCols = queryParam.getShowKeyCols();
                // Defaults apply only for a null or empty set; a non-empty caller set is used as
                // is, and basecurrency is not added to it even when showMainCurrency is true.
                if (showKeyCols == null || showKeyCols.isEmpty()) {
                    showKeyCols = new HashSet<>(8);
                    showKeyCols.add("asstacttype");
                    showKeyCols.add("asstact");
                    showKeyCols.add("currency");
                    if (showMainCurrency) {
                        showKeyCols.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(showKeyCols);
                }
                Set<String> showQtyCols = queryParam.getShowQtyCols();
                // With showMainCurrency false the default has six amount columns; true adds the
                // five local-currency counterparts, giving eleven.
                if (showQtyCols == null || showQtyCols.isEmpty()) {
                    showQtyCols = new HashSet<>(8);
                    showQtyCols.add("periodamt");
                    showQtyCols.add("finamt");
                    showQtyCols.add("balance");
                    showQtyCols.add("settleamt");
                    showQtyCols.add("cassettleamt");
                    showQtyCols.add("precasamt");
                    if (showMainCurrency) {
                        showQtyCols.add("localfinamt");
                        showQtyCols.add("localbalance");
                        showQtyCols.add("localsettleamt");
                        showQtyCols.add("localcassettleamt");
                        showQtyCols.add("localprecasamt");
                    }
                    queryParam.setShowQtyCols(showQtyCols);
                }
                // The conversion must read the map before it is cleared; afterwards the map holds
                // only the SumRptParam under its class name.
                SumRptParam sumRptParam = ReportQueryImplHelper.sumRptCustomParamExchange(customParam);
                customParam.clear();
                customParam.put(SumRptParam.class.getName(), sumRptParam);
                queryParam.setCustomParam(customParam);
                break;
            // Same steps as the summary branch, with its own pair of default config ids. The
            // default quantity set differs only by leaving out periodamt, so it has five columns,
            // or ten with showMainCurrency.
            case "APDETAIL":
            case "ARDETAIL":
                // 明细表扩展入参特殊处理 - 和汇总表共用同一个模型
                Map<String, Object> customParam2 = queryParam.getCustomParam();
                boolean apSys2 = customParam2.get("apSys") != null && (boolean) customParam2.get("apSys");
                customParam2.put("apSys", apSys2);
                boolean showMainCurrency2 = customParam2.get("showMainCurrency") != null && (boolean) customParam2.get("showMainCurrency");
                customParam2.put("showMainCurrency", showMainCurrency2);
                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    queryParam.setConfigId(apSys2 ? 1413869083333526528L : 1419292270816954368L);
                }
                // 特殊处理显示列
                Set<String> showKeyCols2 = queryParam.getShowKeyCols();
                if (showKeyCols2 == null || showKeyCols2.isEmpty()) {
                    showKeyCols2 = new HashSet<>(8);
                    showKeyCols2.add("asstacttype");
                    showKeyCols2.add("asstact");
                    showKeyCols2.add("currency");
                    if (showMainCurrency2) {
                        showKeyCols2.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(showKeyCols2);
                }
                Set<String> showQtyCols2 = queryParam.getShowQtyCols();
                if (showQtyCols2 == null || showQtyCols2.isEmpty()) {
                    showQtyCols2 = new HashSet<>(8);
                    showQtyCols2.add("finamt");
                    showQtyCols2.add("balance");
                    showQtyCols2.add("settleamt");
                    showQtyCols2.add("cassettleamt");
                    showQtyCols2.add("precasamt");
                    if (showMainCurrency2) {
                        showQtyCols2.add("localfinamt");
                        showQtyCols2.add("localbalance");
                        showQtyCols2.add("localsettleamt");
                        showQtyCols2.add("localcassettleamt");
                        showQtyCols2.add("localprecasamt");
                    }
                    queryParam.setShowQtyCols(showQtyCols2);
                }
                SumRptParam sumRptParam2 = ReportQueryImplHelper.sumRptCustomParamExchange(customParam2);
                customParam2.clear();
                customParam2.put(SumRptParam.class.getName(), sumRptParam2);
                queryParam.setCustomParam(customParam2);
                break;
            case "APACCTAGE":
            case "ARACCTAGE":
                Map<String, Object> principleProcessParam = queryParam.getPrincipleProcessParam();
                // isAp is true only when the entry is exactly the String "true"; a Boolean true or
                // any other value selects the second config id.
                boolean isAp = "true".equals(principleProcessParam.get("isAp"));
                // 账龄表扩展入参特殊处理 - 应收和应付使用同一张账龄模型
                Map<String, Object> customParam3 = queryParam.getCustomParam();
                // Aging uses isShowLocalAmt instead of showMainCurrency to decide on basecurrency
                // and the two local amount columns.
                boolean isShowLocalAmt = customParam3.get("isShowLocalAmt") != null && (boolean) customParam3.get("isShowLocalAmt");
                customParam3.put("isShowLocalAmt", isShowLocalAmt);

                if (queryParam.getConfigId() == null || queryParam.getConfigId() == 0L) {
                    queryParam.setConfigId(isAp ? 1377003848144532480L : 1403488822460711936L);
                }

                // 特殊处理显示列
                Set<String> showKeyCols3 = queryParam.getShowKeyCols();
                if (showKeyCols3 == null || showKeyCols3.isEmpty()) {
                    showKeyCols3 = new HashSet<>(8);
                    showKeyCols3.add("asstacttype");
                    showKeyCols3.add("asstact");
                    showKeyCols3.add("currency");
                    if (isShowLocalAmt) {
                        showKeyCols3.add("basecurrency");
                    }
                    queryParam.setShowKeyCols(showKeyCols3);
                }
                Set<String> showQtyCols3 = queryParam.getShowQtyCols();
                // Default is pricetaxtotal and balance, plus balanceloc and pricetaxtotalloc when
                // local amounts are shown.
                if (showQtyCols3 == null || showQtyCols3.isEmpty()) {
                    showQtyCols3 = new HashSet<>(8);
                    showQtyCols3.add("pricetaxtotal");
                    showQtyCols3.add("balance");
                    if (isShowLocalAmt) {
                        showQtyCols3.add("balanceloc");
                        showQtyCols3.add("pricetaxtotalloc");
                    }
                    queryParam.setShowQtyCols(showQtyCols3);
                }
                // The conversion reads both the custom map and principleProcessParam; the custom
                // map is then reduced to the single AcctageParam entry.
                AcctageParam acctageParam = ReportQueryImplHelper.acctageRptCustomParamExchange(customParam3, principleProcessParam);
                customParam3.clear();
                customParam3.put(AcctageParam.class.getName(), acctageParam);
                queryParam.setCustomParam(customParam3);
                break;
        }

    }


}
