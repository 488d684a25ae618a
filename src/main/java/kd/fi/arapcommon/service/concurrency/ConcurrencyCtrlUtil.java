package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

/**
 * Locks bills of an entity for an operation until the current transaction ends.
 */
public class ConcurrencyCtrlUtil {

    public static void addCtrlInTX(String entity, String operation, Set<Long> billIds, boolean isLockAll) {
        throw new UnsupportedOperationException();
    }
}
