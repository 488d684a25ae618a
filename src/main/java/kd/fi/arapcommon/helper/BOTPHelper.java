package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Bill links and pushes by conversion rule.
 */
public class BOTPHelper {

    /**
     * Ids of the upEntity bills the given bills were pushed from.
     */
    public static Set<Long> loadNearUpBillIdSet(String entity, String upEntity, Long[] billIds) {
        // A bill with no link from upEntity gives an empty set, never null.
        return findSourceBills(entity, billIds).getOrDefault(upEntity, new HashSet<>());
    }

    /**
     * Per bill id, the upEntity bills its given rows were pushed from.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String upEntity) {
        // The entryEntity argument is passed along; row matching is done by entryIds.
        return BOTPNewHelper.loadNearSourceBillIds(entity, entryEntity, billIds, entryIds, upEntity);
    }

    /**
     * New target bills (not yet saved) pushed from the source bills by the rule; errorMsg when that fails.
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceIds, String errorMsg) {
        try {
            return BotpService.push(ruleId, sourceEntity, targetEntity, sourceIds, null);
        } catch (RuntimeException e) {
            // Only the message is kept, with errorMsg as its prefix; the original exception is not
            // attached as the cause.
            throw new KDBizException(errorMsg + e.getMessage());
        }
    }

    /**
     * The bills the given bills were pushed from, by entity.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : BotpService.links(true, entity, Arrays.asList(billIds))) {
            // A set per source entity, so a source bill linked by several rows is counted once.
            result.computeIfAbsent(link.getString("srcentity"), k -> new HashSet<>()).add(link.getLong("srcbillid"));
        }
        return result;
    }
}
