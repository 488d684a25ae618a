package kd.fi.arapcommon.helper;

import java.util.Map;
import java.util.Set;

/**
 * Resets the org ids of base data to the root org of each base-data view.
 */
public class ArApResetOrgIdEventHelper {

    public static Map<String, Set<String>> getBaseDataNameAndDBRoot(boolean isAr) {
        throw new UnsupportedOperationException();
    }

    public static Map<Long, Set<String>> getBaseDataView(Set<String> baseDataNames) {
        throw new UnsupportedOperationException();
    }

    public static void excuteResetOrgId(String dbKey, Set<String> entities, Map<String, Long> entityAndRootId, boolean isAr) {
        throw new UnsupportedOperationException();
    }
}
