package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.arapcommon.api.param.CalculatorParam;

/**
 * A bill row's amounts computed from quantity, price, tax rate, adjustment and exchange rate:
 * with tax included the price-tax total is quantity x tax price + adjustment and the amount is
 * taken back out of it; otherwise the amount is quantity x price + adjustment and the tax is
 * added on top. Local amounts are the amounts times the exchange rate.
 */
public class PriceLocalCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal adjustamt = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    public PriceLocalCalculator() {
    }

    public PriceLocalCalculator(CalculatorParam param) {
        int scale = param.getAmtPrecision();
        int localScale = param.getLocalAmtPrecision();
        BigDecimal taxRate = param.getTaxRate().divide(HUNDRED);
        BigDecimal exchangeRate = param.getExchangeRate();
        adjustamt = param.getAdjustAmt();
        if (param.isIncludeTax()) {
            pricetaxtotal = param.getQuantity().multiply(param.getPriceTax()).add(adjustamt).setScale(scale, RoundingMode.HALF_UP);
            amount = pricetaxtotal.divide(BigDecimal.ONE.add(taxRate), scale, RoundingMode.HALF_UP);
        } else {
            amount = param.getQuantity().multiply(param.getPrice()).add(adjustamt).setScale(scale, RoundingMode.HALF_UP);
            pricetaxtotal = amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(scale, RoundingMode.HALF_UP);
        }
        tax = pricetaxtotal.subtract(amount);
        amountlocal = amount.multiply(exchangeRate).setScale(localScale, RoundingMode.HALF_UP);
        pricetaxtotallocal = pricetaxtotal.multiply(exchangeRate).setScale(localScale, RoundingMode.HALF_UP);
        taxlocal = pricetaxtotallocal.subtract(amountlocal);
        adjustamtlocal = adjustamt.multiply(exchangeRate).setScale(localScale, RoundingMode.HALF_UP);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public void setAmountlocal(BigDecimal amountlocal) {
        this.amountlocal = amountlocal;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public void setTaxlocal(BigDecimal taxlocal) {
        this.taxlocal = taxlocal;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public void setPricetaxtotallocal(BigDecimal pricetaxtotallocal) {
        this.pricetaxtotallocal = pricetaxtotallocal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public void setAdjustamt(BigDecimal adjustamt) {
        this.adjustamt = adjustamt;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    public void setAdjustamtlocal(BigDecimal adjustamtlocal) {
        this.adjustamtlocal = adjustamtlocal;
    }
}
