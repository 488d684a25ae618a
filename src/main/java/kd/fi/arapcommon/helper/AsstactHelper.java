package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counterparty (supplier/customer) lookups.
 */
public class AsstactHelper {

    /**
     * For each counterparty id, whether it stands for an internal business unit (has an internal company).
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(String asstactType, Long[] asstactIds) {
        // Ids that are not found are left out of the map rather than mapped to false, so a lookup
        // can give null.
        Map<Long, Boolean> result = new HashMap<>(asstactIds.length);
        for (DynamicObject asstact : QueryServiceHelper.query(asstactType, "id,internalcompany",
                new QFilter[]{new QFilter("id", "in", asstactIds)})) {
            // An internalcompany of 0 means no internal company.
            result.put(asstact.getLong("id"), asstact.getLong("internalcompany") != 0L);
        }
        return result;
    }
}
