// Stand-in for the host platform's sharding hint condition (one database here: kept, not used).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;

    private final FilterType filterType;

    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Object getValue() {
        return value;
    }
}
