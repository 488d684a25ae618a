/*
 * Invoice row source types; CoordinationInvoiceServiceImpl writes the SUPPLIERCOORDINATE value
 * into i_srctype.
 */
package kd.fi.ap.enums;

/**
 * 发票分录来源类型。
 */
public enum InvoiceSrcTypeEnum {

    ASSIGNINVOICE("assigninvoice"),
    SUPPLIERCOORDINATE("suppliercoordinate");

    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
