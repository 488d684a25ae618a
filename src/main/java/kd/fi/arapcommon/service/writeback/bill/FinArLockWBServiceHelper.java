/*
 * Runs the payables write-back on ar_finarbill with its entry and e_-prefixed lock fields and the
 * same signs; the plan-row step inside writeBack keeps its fixed planentity field names for
 * receivables too.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Lock write-back of financial receivables, as FinApLockWBServiceHelper on entry/e_lockedamt/e_unlockamt.
 */
public class FinArLockWBServiceHelper {

    public static void inverseWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        FinApLockWBServiceHelper.writeBack("ar_finarbill", "entry", "e_lockedamt", "e_unlockamt", billIds, disposerInfoMap, BigDecimal.ONE);
    }

    public static void directWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        FinApLockWBServiceHelper.writeBack("ar_finarbill", "entry", "e_lockedamt", "e_unlockamt", billIds, disposerInfoMap, BigDecimal.ONE.negate());
    }
}
