// Stand-in for the host platform's report engine: builds a report run and executes it.
package kd.bplat.scmc.report.util;

import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;

public class ReportQuery {

    public static ReportDataCtx buildReportDataCtx(QueryParam param) {
        return new ReportDataCtx(param);
    }

    public static void query(ReportDataCtx ctx, DataSetOutputHandle handle) {
        throw new UnsupportedOperationException();
    }

}
