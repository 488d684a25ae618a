package kd.fi.arapcommon.helper;

import java.util.Map;

/**
 * Invoice-type base data.
 */
public class InvoiceTypeHelper {

    /**
     * Invoice type code to the pk of its base data.
     */
    public static Map<String, Long> getInvoiceTypePKMap() {
        throw new UnsupportedOperationException();
    }
}
