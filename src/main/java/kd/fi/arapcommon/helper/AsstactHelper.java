package kd.fi.arapcommon.helper;

import java.util.Map;

/**
 * Counterparty (supplier/customer) lookups.
 */
public class AsstactHelper {

    /**
     * For each counterparty id, whether it stands for an internal business unit.
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(String asstactType, Long[] asstactIds) {
        throw new UnsupportedOperationException();
    }
}
