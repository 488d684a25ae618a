package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

/**
 * One goods line of an invoice from the invoice cloud. taxRate is a fraction (0.13 means 13%).
 */
public class InvoiceItemVO {

    /**
     * A fraction, unlike CalculatorParam's rate, which PriceLocalCalculator divides by 100.
     */
    private BigDecimal taxRate;

    public InvoiceItemVO() {
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
}
