package kd.fi.ap.piaozone;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收票相关的计算。
 */
public class InvoiceCollectHelper {

    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        throw new UnsupportedOperationException();
    }

}
