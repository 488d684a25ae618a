package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Emptiness of strings, collections, maps and arrays, as the platform judges it.
 */
public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /**
     * Exactly the negation of isEmpty.
     */
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
