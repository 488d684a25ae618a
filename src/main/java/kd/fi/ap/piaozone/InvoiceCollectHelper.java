/*
 * Holds one static calculation that turns an invoice's tax and price-tax total into a tax-rate
 * percentage rounded to two places.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收票相关的计算。
 */
public class InvoiceCollectHelper {

    /**
     * 税率(%) = 税额 / (价税合计 - 税额) * 100，两位小数；不含税金额为 0 时为 0。
     */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        BigDecimal tax = invoice.getBigDecimal("tax");
        // The tax-exclusive amount is the total less the tax; a total of 113 with tax 13 gives
        // 100.
        BigDecimal amount = invoice.getBigDecimal("pricetaxtotal").subtract(tax);
        // Returning early avoids the ArithmeticException divide would throw on a zero divisor, as
        // when the total equals the tax.
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Multiplying before dividing keeps precision: 13 × 100 / 100 gives 13.00, and 1 × 100 / 3
        // gives 33.33 with HALF_UP.
        return tax.multiply(BigDecimal.valueOf(100)).divide(amount, 2, RoundingMode.HALF_UP);
    }

}
