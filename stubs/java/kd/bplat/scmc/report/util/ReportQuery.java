// Stand-in for the host platform's report engine: builds a report run and executes it.
package kd.bplat.scmc.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;
import kd.bplat.scmc.report.core.tpl.IReportDataPlugin;

public class ReportQuery {

    public static ReportDataCtx buildReportDataCtx(QueryParam param) {
        return new ReportDataCtx(param);
    }

    /**
     * Queries the configuration's source entity (conf srcentity) with the common filters, takes its key columns (conf
     * keycols) and amount columns (conf qtycols, "path as column" allowed) that are shown, lets the plugin the
     * configuration names (conf plugin) add its filters and columns and handle each row, then groups the rows by their
     * other columns and sums the amount columns; writes the rows into the job and gives the handle their output id.
     */
    public static void query(ReportDataCtx ctx, DataSetOutputHandle handle) {
        QueryParam param = ctx.getQueryParam();
        DynamicObject conf = param.getConf();
        List<String> qtyCols = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        for (String[] col : columns(conf.getString("keycols"), param.getShowKeyCols())) {
            selects.add(col[0] + " as " + col[1]);
        }
        for (String[] col : columns(conf.getString("qtycols"), param.getShowQtyCols())) {
            qtyCols.add(col[1]);
            selects.add(col[0] + " as " + col[1]);
        }
        List<QFilter> filters = param.getCommonFs() == null ? new ArrayList<>() : new ArrayList<>(param.getCommonFs());
        String pluginName = conf.getString("plugin");
        IReportDataPlugin plugin = pluginName.isEmpty() ? null : (IReportDataPlugin) TypesContainer.createInstance(pluginName);
        if (plugin != null) {
            plugin.setupQuery(param, filters, selects);
        }
        List<String> cols = new ArrayList<>();
        for (String select : selects) {
            cols.add(columns(select, null).get(0)[1]);
        }
        Map<Map<String, Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject src : QueryServiceHelper.query(conf.getString("srcentity"), String.join(",", selects),
                filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String col : cols) {
                row.put(col, src.get(col));
            }
            if (plugin != null) {
                plugin.handleRow(param, row);
            }
            Map<String, Object> key = new LinkedHashMap<>(row);
            key.keySet().removeAll(qtyCols);
            Map<String, Object> sums = groups.computeIfAbsent(key, LinkedHashMap::new);
            for (String col : qtyCols) {
                BigDecimal sum = (BigDecimal) sums.getOrDefault(col, BigDecimal.ZERO);
                sums.put(col, sum.add((BigDecimal) row.get(col)));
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
