/*
 * Bundles the row inputs that AbstractPushBillService.genCalculatorParam reads from a target bill
 * and row and that PriceLocalCalculator takes in its constructor. Each amount starts at ZERO and
 * exchangeRate at ONE, so a field that is never set is not null.
 */
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

/**
 * The inputs from which a bill row's amounts are computed (see PriceLocalCalculator).
 * taxRate is a percentage (13 means 13%).
 */
public class CalculatorParam {

    /**
     * False unless set; genCalculatorParam sets it true only when the bill has an isincludetax
     * field holding true.
     */
    private boolean includeTax;
    private BigDecimal quantity = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal priceTax = BigDecimal.ZERO;
    private BigDecimal taxRate = BigDecimal.ZERO;
    /**
     * genCalculatorParam sets this from the bill's exchangerate, which reads as ZERO when the bill
     * lacks that field, so the default ONE holds only for params built elsewhere.
     */
    private BigDecimal exchangeRate = BigDecimal.ONE;
    /**
     * genCalculatorParam does not set this, so on a push it stays ZERO.
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    public CalculatorParam() {
    }

    public boolean isIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(boolean includeTax) {
        this.includeTax = includeTax;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceTax() {
        return priceTax;
    }

    public void setPriceTax(BigDecimal priceTax) {
        this.priceTax = priceTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }
}
