// Stand-in for the host platform's data-set row: one row of a DataSet, columns read without regard to case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.orm.ORM;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        return (Long) ORM.convertValue("long", values.get(name));
    }

    public Integer getInteger(String name) {
        return (Integer) ORM.convertValue("int", values.get(name));
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) ORM.convertValue("decimal", values.get(name));
    }

    /** The columns by name (the host runner prints rows this way). */
    public Map<String, Object> toMap() {
        return values;
    }
}
