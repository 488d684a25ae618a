package kd.fi.arapcommon.helper;

/**
 * Extension points called after standard processing.
 */
public class BizExtendHelper {

    public static void casPayBillPayCallbackExt(Object params) {
        throw new UnsupportedOperationException();
    }
}
