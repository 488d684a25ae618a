package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the app's key/value configuration (ap_stdconfig).
 */
public class StdConfig {

    /**
     * The value configured for the key, or null when the key is not configured.
     */
    public static String get(String key) {
        // The value is read from ap_stdconfig on every call. Nothing is kept between calls.
        DynamicObject config = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
