// Stand-in for the host platform's query filter: evaluated in Java on loaded objects.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Adds the paths of this filter and of its nested filters. */
    public void collectProperties(List<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /**
     * Whether the object matches. A path through an entry uses the row given for that entry in rows,
     * or else matches when any row matches.
     */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = false;
        for (Object v : ORM.values(obj, rows, property)) {
            if (ORM.compare(v, cp, value)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and && result) {
                result = ((QFilter) nest[1]).test(obj, rows);
            } else if (!and && !result) {
                result = ((QFilter) nest[1]).test(obj, rows);
            }
        }
        return result;
    }
}
