package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Resets the org ids of base data to the root org of each base-data view.
 */
public class ArApResetOrgIdEventHelper {

    /** The AR (isAr) or AP base-data entities that have a control view, by database route. */
    public static Map<String, Set<String>> getBaseDataNameAndDBRoot(boolean isAr) {
        // Entities are picked by name prefix alone.
        String prefix = isAr ? "ar_" : "ap_";
        Map<String, Set<String>> result = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("bos_basedataview", "entitynumber,dbroute", null)) {
            String entity = row.getString("entitynumber");
            if (entity.startsWith(prefix)) {
                // Keyed by route, so each route's tables can be updated on their own database.
                result.computeIfAbsent(row.getString("dbroute"), k -> new HashSet<>()).add(entity);
            }
        }
        return result;
    }

    /** The control views of the entities: view id to its entities. */
    public static Map<Long, Set<String>> getBaseDataView(Set<String> baseDataNames) {
        Map<Long, Set<String>> result = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("bos_basedataview", "entitynumber,view",
                new QFilter[]{new QFilter("entitynumber", "in", baseDataNames)})) {
            // An entity listed in several views appears under each of those view ids.
            result.computeIfAbsent(row.getLong("view"), k -> new HashSet<>()).add(row.getString("entitynumber"));
        }
        return result;
    }

    /** Sets the create org of every row of each entity to its view's root org (entities without one are kept). */
    public static void excuteResetOrgId(String dbKey, Set<String> entities, Map<String, Long> entityAndRootId, boolean isAr) {
        for (String entity : entities) {
            Long rootOrgId = entityAndRootId.get(entity);
            // An entity without a root org is skipped and its rows are left as they are.
            if (rootOrgId == null) {
                continue;
            }
            DynamicProperty createOrg = EntityMetadataCache.getDataEntityType(entity).findProperty("createorg");
            // There is no where clause, so every row of the table holding createorg gets the root
            // org. Table and column come from metadata, and the id is bound.
            DB.execute(new DBRoute(dbKey), "update " + createOrg.getTable() + " set " + createOrg.getColumn() + " = ?",
                    new Object[]{rootOrgId});
        }
    }
}
