/*
 * Field keys of the financial payable bill, kept as string constants so code that reads or writes
 * its header and entry fields uses one spelling. HEAD_ constants are header fields; E_ constants
 * are entry-row fields. Most entry keys start with e_, but the unlocked, unsettled and quantity
 * keys do not.
 */
package kd.fi.arapcommon.model;

/**
 * Field names of the financial payable (ap_finapbill).
 */
public class FinApBillModel {

    public static final String HEAD_ADJUSTAMOUNT = "adjustamount";
    public static final String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";
    public static final String HEAD_UNVERIFYAMOUNT = "unverifyamount";
    public static final String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    public static final String HEAD_UNSETTLEAMOUNT = "unsettleamount";
    /**
     * The header local-unsettled key ends in amount, while the entry key E_UNSETTLELOCALAMT ends
     * in amt; the two spellings differ.
     */
    public static final String HEAD_UNSETTLELOCALAMT = "unsettlelocalamount";

    public static final String E_ADJUSTAMOUNT = "e_adjustamount";
    public static final String E_ADJUSTLOCALAMT = "e_adjustlocalamt";
    public static final String E_UNVERIFYAMT = "e_unverifyamt";
    public static final String E_UNINVOICEDAMT = "e_uninvoicedamt";
    /**
     * Same text that IManualSettleService.getApEntryUnLockKey returns for settle parameter 1, the
     * settle-by-entry case.
     */
    public static final String E_UNLOCKAMT = "unlockamt";
    public static final String E_UNSETTLEAMT = "unsettleamt";
    public static final String E_UNSETTLELOCALAMT = "unsettlelocalamt";
    public static final String E_INVOICEDAMT = "e_invoicedamt";
    public static final String E_PRICETAXTOTAL = "e_pricetaxtotal";
    public static final String E_BASEUNIT = "baseunit";
    public static final String E_QUANTITY = "quantity";
    public static final String E_UNITCOEFFICIENT = "unitcoefficient";
    public static final String E_BASEUNITQTY = "baseunitqty";
    public static final String E_UNVERIFYQTY = "unverifyqty";

    public FinApBillModel() {
    }
}
