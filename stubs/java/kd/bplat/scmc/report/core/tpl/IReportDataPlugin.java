// Stand-in for the host platform's report engine: what a report configuration names (field "plugin") to take part in its runs.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryParam;

public interface IReportDataPlugin {

    /** Adds the run's own filters on the source, and the source fields ("path as column") that handleRow reads. */
    void setupQuery(QueryParam param, List<QFilter> filters, List<String> selects);

    /** A source row before grouping: the engine groups by every column it keeps that is not an amount column. */
    default void handleRow(QueryParam param, Map<String, Object> row) {
    }
}
