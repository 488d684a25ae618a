/*
 * Accumulates a target bill's header totals while AbstractPushBillService walks its rows, then
 * feeds resetHeadAmtField. Every field starts at ZERO so the loop can add to it straight away; a
 * bill with no rows keeps all zeros.
 */
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

/**
 * A bill's header totals: the sums of its rows' amounts.
 */
public class BillHeadAmtParam {

    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    /**
     * Holds the sum of the rows' local price-tax totals. resetHeadAmtField writes it to the bill's
     * unsettlelocalamount field.
     */
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    /**
     * push adds the calculator's adjust amount here for each row, just as it does for the other
     * totals.
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;
    private BigDecimal adjustAmtLocal = BigDecimal.ZERO;

    public BillHeadAmtParam() {
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public BigDecimal getAdjustAmtLocal() {
        return adjustAmtLocal;
    }

    public void setAdjustAmtLocal(BigDecimal adjustAmtLocal) {
        this.adjustAmtLocal = adjustAmtLocal;
    }
}
