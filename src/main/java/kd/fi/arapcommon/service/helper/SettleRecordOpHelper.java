package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations on loaded settle records.
 */
public class SettleRecordOpHelper {

    /**
     * Groups settle records by their settle relation, keeping the order of the records.
     */
    public static Map<String, List<DynamicObject>> classfySettleRecord(DynamicObject[] settleRecords) {
        // Insertion order keeps the groups in the order their first record appears.
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(8);
        for (DynamicObject record : settleRecords) {
            // Records whose settlerelation strings are equal fall into one group.
            map.computeIfAbsent(record.getString("settlerelation"), k -> new ArrayList<>()).add(record);
        }
        return map;
    }

    /**
     * Saves the records as they are now, dropping the entries removed from them.
     */
    public static void updateSettleRecord(DynamicObject[] settleRecords) {
        // All records are saved in one call.
        SaveServiceHelper.save(settleRecords);
    }
}
