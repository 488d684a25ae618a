package kd.fi.arapcommon.report.acctagev2;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.tpl.IReportDataPlugin;
import kd.fi.arapcommon.report.SumRptDataPlugin;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.util.DateUtils;

/**
 * The aging report: narrows the source as the AcctageParam in the custom parameters says, to the bills dated up to
 * its query date, and puts each row in its age group (column agegroup): the days from the compare date to the query
 * date fall within the group's start and end day.
 */
public class AcctageDataPlugin implements IReportDataPlugin {

    @Override
    public void setupQuery(QueryParam param, List<QFilter> filters, List<String> selects) {
        AcctageParam acctageParam = acctageParam(param);
        if (acctageParam == null) {
            return;
        }
        SumRptDataPlugin.addFilters(filters, acctageParam.getOrgIds(), acctageParam.getAsstactType(), acctageParam.getAsstactPks(),
                acctageParam.getCurrencyIds());
        // Only an upper bound is set, so every bill up to the query date is aged, however old.
        filters.add(new QFilter("bizdate", "<=", acctageParam.getQueryDate()));
        // The select takes the form "field as alias". handleRow reads the alias and removes it, so
        // it is not left in the row.
        selects.add(acctageParam.getCompareDateField() + " as " + acctageParam.getCompareDateAlias());
    }

    @Override
    public void handleRow(QueryParam param, Map<String, Object> row) {
        AcctageParam acctageParam = acctageParam(param);
        if (acctageParam == null) {
            return;
        }
        // Age in days between the query date and the row's compare date.
        int age = DateUtils.getDiffDays(acctageParam.getQueryDate(), (Date) row.remove(acctageParam.getCompareDateAlias()));
        String groupName = null;
        // Groups are tried in list order and the first match wins. For example, with 0–30 and
        // 31–open, age 45 falls in the second.
        for (AcctageGroup group : acctageParam.getGroups()) {
            if (age >= group.getStartDay() && (group.getEndDay() == null || age <= group.getEndDay())) {
                groupName = group.getName();
                break;
            }
        }
        // A row whose age falls in no group gets agegroup null.
        row.put("agegroup", groupName);
    }

    private static AcctageParam acctageParam(QueryParam param) {
        return param.getCustomParam() == null ? null : (AcctageParam) param.getCustomParam().get(AcctageParam.class.getName());
    }
}
