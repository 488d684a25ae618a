package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Row-level lookups of the nearest source bills through bill links.
 */
public class BOTPNewHelper {

    /**
     * Per bill id, the sourceEntity bills its given rows (or the bill itself, for a link without rows) came from.
     */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String sourceEntity) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject link : sourceLinks(entity, billIds, entryIds, sourceEntity)) {
            // Keyed by target bill. The list keeps first-seen order and skips repeats, so a source
            // bill appears once.
            List<Long> sourceIds = result.computeIfAbsent(link.getLong("tgtbillid"), k -> new ArrayList<>());
            if (!sourceIds.contains(link.getLong("srcbillid"))) {
                sourceIds.add(link.getLong("srcbillid"));
            }
        }
        return result;
    }

    /**
     * Per given row id, the sourceEntity row it came from.
     */
    public static Map<Long, Long> loadNearSourceRowIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String sourceEntity) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject link : sourceLinks(entity, billIds, entryIds, sourceEntity)) {
            // A whole-bill link has row id 0 and no row to key by, so it is left out.
            if (link.getLong("tgtentryid") != 0L) {
                // When a row has several links to this source entity, the last one read wins.
                result.put(link.getLong("tgtentryid"), link.getLong("srcentryid"));
            }
        }
        return result;
    }

    private static List<DynamicObject> sourceLinks(String entity, Long[] billIds, Long[] entryIds, String sourceEntity) {
        // An empty entryIds keeps only whole-bill links.
        List<Long> rowIds = Arrays.asList(entryIds);
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject link : BotpService.links(true, entity, Arrays.asList(billIds))) {
            long rowId = link.getLong("tgtentryid");
            // Row id 0 marks a link of the whole bill, which passes whatever row ids were asked
            // for.
            if (sourceEntity.equals(link.getString("srcentity")) && (rowId == 0L || rowIds.contains(rowId))) {
                links.add(link);
            }
        }
        return links;
    }
}
