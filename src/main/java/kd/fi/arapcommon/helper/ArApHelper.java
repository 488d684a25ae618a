package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * AR/AP parameters and small shared utilities.
 */
public class ArApHelper {

    /**
     * The org's AR settle parameter (app parameter "ar_settleparam", 1 when unset): 1 settles by entry, any
     * other value by plan entry.
     */
    public static int getArSettleParam(long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter("ar", orgId, "ar_settleparam");
        // Unset means 1. A stored value that is not an integer throws NumberFormatException.
        return value == null ? 1 : Integer.parseInt(value.toString());
    }

    /**
     * The org's AP settle parameter (app parameter "ap_settleparam", 1 when unset): 1 settles by detail entry,
     * any other value by plan entry.
     */
    public static int getApSettleParam(long orgId) {
        // Same rule as the AR parameter: unset means 1, and non-numeric text throws.
        Object value = SystemParamServiceHelper.getAppParameter("ap", orgId, "ap_settleparam");
        return value == null ? 1 : Integer.parseInt(value.toString());
    }

    /** True while no org has finished its AP initialisation (a new customer). */
    public static boolean queryApIsNotInit() {
        return isNotInit("ap_init");
    }

    public static boolean queryArIsNotInit() {
        return isNotInit("ar_init");
    }

    private static boolean isNotInit(String initEntity) {
        // A single org with finished initialisation makes this false for all orgs.
        return !QueryServiceHelper.exists(initEntity, new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
    }

    /**
     * The whole stack trace as text, including its causes.
     */
    public static String getStackTraceMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
