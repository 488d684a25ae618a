// Stand-in for the host platform's delete service: deletes the bills that match the filters.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : ORM.load(entity, filters, null)) {
            ids.add(bill.getPkValue());
        }
        ORM.delete(EntityMetadataCache.getDataEntityType(entity), ids);
    }

    public static void delete(String entity, Object[] pks) {
        ORM.delete(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(pks));
    }
}
