package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Invoice-type base data.
 */
public class InvoiceTypeHelper {

    /**
     * Invoice type code to the pk of its base data.
     */
    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> map = new HashMap<>();
        // Reads every invoice type, with no filter.
        for (DynamicObject type : QueryServiceHelper.query("bd_invoicetype", "id,number", null)) {
            // If two types share a number, the last row read wins.
            map.put(type.getString("number"), type.getLong("id"));
        }
        return map;
    }
}
