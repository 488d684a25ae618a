package kd.fi.arapcommon.service.writeback.bill;

import java.util.Map;
import java.util.Set;

/**
 * Writes lock amounts of financial receivables back to their source bills.
 */
public class FinArLockWBServiceHelper {

    public static void inverseWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        throw new UnsupportedOperationException();
    }

    public static void directWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        throw new UnsupportedOperationException();
    }
}
