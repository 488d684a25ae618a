// Stand-in for the host platform's bill loader: whole bills from the store (all fields, all rows, references resolved).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selects, QFilter[] filters) {
        return load(entity, selects, filters, null);
    }

    /**
     * Ignores selects and loads every field, whereas the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selects, QFilter[] filters, String orderBy) {
        return ORM.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = ORM.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selects, QFilter[] filters) {
        List<DynamicObject> found = ORM.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Reads the store with no cache, unlike the platform's cached lookup.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
