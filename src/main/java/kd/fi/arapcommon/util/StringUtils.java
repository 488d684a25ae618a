package kd.fi.arapcommon.util;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Only null and zero length count as empty. A string of blanks does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The string without leading and trailing blanks; null stays null.
     */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }
}
