/*
 * Returns the parameter maps whose control value exceeds the contrast value plus the supplier's
 * percentage tolerance. Tolerances for all suppliers named in the maps are read in one query, then
 * each map is tested on its own.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按容差类型比较控制值与对比值。
 */
public class ToleranceMatchService {

    /**
     * The param maps whose control value is over the contrast value by more than the supplier's tolerance
     * (bd_supplier.paytolerance, a percentage of the contrast value; rounded to the map's precision).
     */
    public List<Map<String, Object>> getResultByToleranceType(String entity, String coreBillEntity, String controlField,
            String contrastField, List<Map<String, Object>> params) {
        // Each map supplies bd_supplier, BigDecimal contrastvalue and controlvalue, and optionally
        // an Integer precision.
        Set<Object> supplierIds = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            supplierIds.add(param.get("bd_supplier"));
        }
        Map<Object, BigDecimal> tolerances = new HashMap<>(supplierIds.size());
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id,paytolerance",
                new QFilter[]{new QFilter("id", "in", supplierIds)})) {
            // Keys are stored as Long from getLong, so a map whose bd_supplier holds another type
            // finds no entry here.
            tolerances.put(supplier.getLong("id"), supplier.getBigDecimal("paytolerance"));
        }
        List<Map<String, Object>> outside = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // A supplier without a tolerance entry gets zero, which makes its limit exactly the
            // contrast value.
            BigDecimal rate = tolerances.getOrDefault(param.get("bd_supplier"), BigDecimal.ZERO);
            // The limit is contrast × (1 + rate/100). For example, contrast 200 with tolerance 5
            // gives 210, so a control value of 210.01 is outside and 210 is not.
            BigDecimal limit = ((BigDecimal) param.get("contrastvalue")).multiply(BigDecimal.ONE.add(rate.movePointLeft(2)));
            Integer precision = (Integer) param.get("precision");
            if (precision != null) {
                // The limit is rounded half up before the comparison. For example, 100.005 at
                // precision 2 becomes 100.01.
                limit = limit.setScale(precision, RoundingMode.HALF_UP);
            }
            // Only a strictly greater control value is outside, so a value equal to the limit
            // passes.
            if (((BigDecimal) param.get("controlvalue")).compareTo(limit) > 0) {
                outside.add(param);
            }
        }
        return outside;
    }

}
