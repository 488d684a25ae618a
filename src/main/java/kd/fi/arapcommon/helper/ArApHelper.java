package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * AR/AP parameters and small shared utilities.
 */
public class ArApHelper {

    /**
     * The org's AR settle parameter: 1 settles by entry, any other value by plan entry.
     */
    public static int getArSettleParam(long orgId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The org's AP settle parameter: 1 settles by detail entry, any other value by plan entry.
     */
    public static int getApSettleParam(long orgId) {
        throw new UnsupportedOperationException();
    }

    public static boolean queryApIsNotInit() {
        throw new UnsupportedOperationException();
    }

    public static boolean queryArIsNotInit() {
        throw new UnsupportedOperationException();
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
