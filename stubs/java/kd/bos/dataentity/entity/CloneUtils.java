// Stand-in for the host platform's data-object copier: a deep copy (entries included), ids kept or cleared.
package kd.bos.dataentity.entity;

import kd.bos.orm.ORM;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored in this stub, while the platform's copier leaves out properties
     * without a database column when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        DynamicObject copy = ORM.copy(obj);
        if (clearPrimaryKeyValue) {
            ORM.clearIds(copy);
        }
        return copy;
    }
}
