// Stand-in for the host platform's query service: flat rows (one per matching entry row when an entry path is used).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selects, QFilter[] filters) {
        return ORM.query(entity, selects, filters, null, 0);
    }

    public static DynamicObject queryOne(String entity, String selects, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, selects, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selects, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : ORM.query(entity, selects, filters, orderBy, 0)) {
            Map<String, Object> values = new HashMap<>();
            for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
                values.put(p.getName(), obj.get(p.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.load(entity, filters, null).isEmpty();
    }
}
