// Stand-in for the host platform's sharding hint condition (one database here: nothing to route, so nothing is kept).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType filterType, Object value) {
    }
}
