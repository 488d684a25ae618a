// Stand-in for the host platform's save service: writes bills and their rows to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        ORM.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        ORM.save(objs);
    }
}
