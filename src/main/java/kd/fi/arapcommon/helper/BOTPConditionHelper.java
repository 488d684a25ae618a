/*
 * Reads the filter rows out of the JSON. getFormulaFieldsName collects the field names they use.
 * isMatch turns the rows into one AND-ed query pinned to the bill's own id and asks the database
 * whether that bill passes.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Evaluates the data filters of conversion and execution-control conditions: {"filterRow":[{"fieldName",
 * "compareType", "value":[{"value"}]}]}, every row must hold. compareType is an operator ("=", ">", "in", ...)
 * or the code "17" (any of the values).
 */
public class BOTPConditionHelper {

    /**
     * Null or empty JSON yields an empty set, and a field used in several rows appears once.
     */
    public static Set<String> getFormulaFieldsName(String entityKey, String dataFilterJson) {
        Set<String> fields = new HashSet<>(8);
        for (Object row : filterRows(dataFilterJson)) {
            fields.add(((JSONObject) row).getString("fieldName"));
        }
        return fields;
    }

    public static boolean isMatch(DynamicObject bill, String dataFilterJson) {
        // Starting from the bill's pk keeps the exists query to this one bill; each filter row is
        // ANDed on top of it.
        QFilter filter = new QFilter("id", "=", bill.getPkValue());
        for (Object filterRow : filterRows(dataFilterJson)) {
            JSONObject row = (JSONObject) filterRow;
            List<Object> values = new ArrayList<>(4);
            for (Object value : row.getJSONArray("value")) {
                values.add(((JSONObject) value).get("value"));
            }
            // Code "17" becomes "in", so a row with compareType "17" and values [A, B] filters the
            // field to one of A or B.
            String op = "17".equals(row.getString("compareType")) ? "in" : row.getString("compareType");
            // Operators ending in "in" get the whole value list; the others get the first value,
            // or null when the list is empty. For example, "=" with [5] filters on field = 5.
            Object value = op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            filter.and(row.getString("fieldName"), op, value);
        }
        // With no filter rows, this only tests whether the bill exists in its entity.
        return QueryServiceHelper.exists(bill.getDynamicObjectType().getName(), filter.toArray());
    }

    private static JSONArray filterRows(String dataFilterJson) {
        // Null or empty JSON means no conditions at all, not a failed match.
        if (StringUtils.isEmpty(dataFilterJson)) {
            return new JSONArray();
        }
        return JSON.parseObject(dataFilterJson).getJSONArray("filterRow");
    }
}
