package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.arapcommon.api.param.CalculatorParam;

/**
 * A bill row's amounts computed from quantity, price, tax rate, adjustment and exchange rate:
 * with tax included the price-tax total is quantity x tax price + adjustment and the amount is
 * taken back out of it; otherwise the amount is quantity x price + adjustment and the tax is
 * added on top. Local amounts are the amounts times the exchange rate. Amounts have 2 decimals.
 */
public class PriceLocalCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final int SCALE = 2;

    private final BigDecimal amount;
    private final BigDecimal tax;
    private final BigDecimal pricetaxtotal;
    private final BigDecimal pricetaxtotallocal;
    private final BigDecimal adjustamt;
    private final BigDecimal adjustamtlocal;

    public PriceLocalCalculator(CalculatorParam param) {
        // The rate arrives in percent. Dividing by 100 always terminates, so no scale or rounding
        // mode is needed.
        BigDecimal taxRate = param.getTaxRate().divide(HUNDRED);
        BigDecimal exchangeRate = param.getExchangeRate();
        adjustamt = param.getAdjustAmt();
        if (param.isIncludeTax()) {
            // Example: quantity 3 x tax price 11.30 + adjustment 0 = 33.90.
            pricetaxtotal = param.getQuantity().multiply(param.getPriceTax()).add(adjustamt).setScale(SCALE, RoundingMode.HALF_UP);
            // The amount is taken back out of the total: at 13%, 33.90 / 1.13 = 30.00.
            amount = pricetaxtotal.divide(BigDecimal.ONE.add(taxRate), SCALE, RoundingMode.HALF_UP);
        } else {
            amount = param.getQuantity().multiply(param.getPrice()).add(adjustamt).setScale(SCALE, RoundingMode.HALF_UP);
            pricetaxtotal = amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(SCALE, RoundingMode.HALF_UP);
        }
        // Tax is the difference, not a separate rounding, so amount + tax always equals the total:
        // 33.90 - 30.00 = 3.90.
        tax = pricetaxtotal.subtract(amount);
        // At exchange rate 7, 33.90 gives 237.30.
        pricetaxtotallocal = pricetaxtotal.multiply(exchangeRate).setScale(SCALE, RoundingMode.HALF_UP);
        // adjustamt keeps the scale it was given; only its local value is rounded to 2 places.
        adjustamtlocal = adjustamt.multiply(exchangeRate).setScale(SCALE, RoundingMode.HALF_UP);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
