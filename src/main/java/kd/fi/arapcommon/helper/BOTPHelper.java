package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bill links and pushes by conversion rule.
 */
public class BOTPHelper {

    public static Set<Long> loadNearUpBillIdSet(String entity, String upEntity, Long[] billIds) {
        throw new UnsupportedOperationException();
    }

    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String upEntity) {
        throw new UnsupportedOperationException();
    }

    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceIds, String errorMsg) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        throw new UnsupportedOperationException();
    }
}
