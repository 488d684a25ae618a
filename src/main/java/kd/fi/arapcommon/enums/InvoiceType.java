package kd.fi.arapcommon.enums;

/**
 * Invoice types. The payable's invoice rows keep the invoice cloud's type code as it is.
 */
public class InvoiceType {

    public static String getValue(String invoiceType) {
        // The code is returned unchanged, null included.
        return invoiceType;
    }
}
