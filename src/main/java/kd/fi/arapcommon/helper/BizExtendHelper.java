package kd.fi.arapcommon.helper;

/**
 * Extension points called after standard processing.
 */
public class BizExtendHelper {

    /** Extension point of the pay callback: no extension is registered, so nothing is done. */
    public static void casPayBillPayCallbackExt(Object params) {
    }
}
