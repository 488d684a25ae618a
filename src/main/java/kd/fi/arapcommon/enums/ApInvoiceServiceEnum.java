/*
 * Each constant's value is matched by exact equals against the requested service name, so callers
 * must pass these strings unchanged.
 */
package kd.fi.arapcommon.enums;

/**
 * Names of the invoice services ArApServiceAPIFactory.getService gives.
 */
public enum ApInvoiceServiceEnum {

    COORDINATIONINVOICE("coordinationinvoice"),
    FINAPDELETEINVROW("finapdeleteinvrow");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
