package kd.fi.arapcommon.report;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.tpl.IReportDataPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * The summary and detail reports: narrows the source to the orgs, the counterparty type and ids, the currencies and
 * the bills dated from the start to the stop date of the SumRptParam in the custom parameters.
 */
public class SumRptDataPlugin implements IReportDataPlugin {

    @Override
    public void setupQuery(QueryParam param, List<QFilter> filters, List<String> selects) {
        // Without custom parameters, or without a SumRptParam stored under this class name, the
        // query is left unfiltered.
        SumRptParam sumRptParam = param.getCustomParam() == null ? null : (SumRptParam) param.getCustomParam().get(SumRptParam.class.getName());
        if (sumRptParam == null) {
            return;
        }
        addFilters(filters, sumRptParam.getOrgIds(), sumRptParam.getAsstactType(), sumRptParam.getAsstactIds(), sumRptParam.getCurrencyIds());
        // Both date bounds are inclusive.
        filters.add(new QFilter("bizdate", ">=", sumRptParam.getStartDate()));
        filters.add(new QFilter("bizdate", "<=", sumRptParam.getStopDate()));
    }

    /** Filters on the orgs, and on the counterparty type, the counterparties and the currencies where given. */
    public static void addFilters(List<QFilter> filters, List<Long> orgIds, String asstactType, List<Long> asstactIds, List<Long> currencyIds) {
        // The org filter is always added. The three below are added only where a value is given.
        // AcctageDataPlugin shares this method.
        filters.add(new QFilter("org", "in", orgIds));
        // With no counterparty type, every type passes.
        if (EmptyUtils.isNotEmpty(asstactType)) {
            filters.add(new QFilter("asstacttype", "=", asstactType));
        }
        if (EmptyUtils.isNotEmpty(asstactIds)) {
            filters.add(new QFilter("asstact", "in", asstactIds));
        }
        if (EmptyUtils.isNotEmpty(currencyIds)) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
    }
}
