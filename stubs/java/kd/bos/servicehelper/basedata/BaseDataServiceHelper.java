// Stand-in for the host platform's base-data service: base data an org may use (its own, or shared with org 0).
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selects) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        QFilter orgFilter = null;
        for (String field : new String[]{"useorg", "createorg", "org"}) {
            if (type.findProperty(field) != null) {
                orgFilter = new QFilter(field, "in", Arrays.asList(orgId, 0L));
                break;
            }
        }
        return ORM.query(entity, selects, new QFilter[]{filter, orgFilter}, null, 0);
    }
}
