package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

/**
 * Row-level lookups of the nearest source bills through bill links.
 */
public class BOTPNewHelper {

    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String sourceEntity) {
        throw new UnsupportedOperationException();
    }

    public static Map<Long, Long> loadNearSourceRowIds(String entity, String entryEntity, Long[] billIds, Long[] entryIds, String sourceEntity) {
        throw new UnsupportedOperationException();
    }
}
