// Stand-in for the host platform's AR/AP conversion extension: base-unit quantity of a bill row.
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class InitConvertHelper {

    /**
     * Quantity in the base unit: the quantity times the unit's conversion rate.
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal convertRate, DynamicObject baseunit) {
        return qty.multiply(convertRate);
    }

}
