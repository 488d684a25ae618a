// Stand-in for the host platform's report engine: builds a report run and executes it.
package kd.bplat.scmc.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;

public class ReportQuery {

    public static ReportDataCtx buildReportDataCtx(QueryParam param) {
        return new ReportDataCtx(param);
    }

    /**
     * Queries the configuration's source entity (conf srcentity) with the common filters, groups by its key columns
     * (conf keycols) that are shown and sums its amount columns (conf qtycols, "path as column" allowed) that are
     * shown; writes the rows into the job and gives the handle their output id.
     */
    public static void query(ReportDataCtx ctx, DataSetOutputHandle handle) {
        QueryParam param = ctx.getQueryParam();
        DynamicObject conf = param.getConf();
        List<String> keyCols = new ArrayList<>();
        List<String> qtyCols = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        for (String[] col : columns(conf.getString("keycols"), param.getShowKeyCols())) {
            keyCols.add(col[1]);
            selects.add(col[0] + " as " + col[1]);
        }
        for (String[] col : columns(conf.getString("qtycols"), param.getShowQtyCols())) {
            qtyCols.add(col[1]);
            selects.add(col[0] + " as " + col[1]);
        }
        List<QFilter> filters = param.getCommonFs() == null ? new ArrayList<>() : param.getCommonFs();
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject src : QueryServiceHelper.query(conf.getString("srcentity"), String.join(",", selects),
                filters.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>();
            for (String col : keyCols) {
                key.add(src.get(col));
            }
            Map<String, Object> sums = groups.get(key);
            if (sums == null) {
                sums = new HashMap<>();
                for (int i = 0; i < keyCols.size(); i++) {
                    sums.put(keyCols.get(i), key.get(i));
                }
                groups.put(key, sums);
            }
            for (String col : qtyCols) {
                BigDecimal sum = (BigDecimal) sums.getOrDefault(col, BigDecimal.ZERO);
                sums.put(col, sum.add(src.getBigDecimal(col)));
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> sums : groups.values()) {
            rows.add(new Row(sums));
        }
        String outId = conf.getPkValue() + "-" + System.nanoTime();
        ctx.getCurrentJob().writeDataSet(outId, new DataSet(rows));
        handle.setOutId(outId);
    }

    /** The columns of a configuration list that are shown: {source path, column name}. */
    private static List<String[]> columns(String confCols, Set<String> shown) {
        List<String[]> cols = new ArrayList<>();
        for (String item : confCols.split(",")) {
            String[] parts = item.trim().split("\\s+as\\s+");
            String name = parts[parts.length - 1];
            if (shown == null || shown.contains(name)) {
                cols.add(new String[]{parts[0], name});
            }
        }
        return cols;
    }

}
