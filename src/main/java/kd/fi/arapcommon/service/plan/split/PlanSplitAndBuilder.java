package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Builds the payment-plan rows of payables from their detail rows.
 */
public class PlanSplitAndBuilder {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * One plan row per row of the bill's payment terms (ratio in percent of the price-tax total, due the
     * term's days after the bill date; the last row takes the rest), or one row for the whole total.
     */
    public static void splitAndBuild(DynamicObject[] bills) {
        splitAndBuild(bills, "detailentry", "e_pricetaxtotal");
    }

    /**
     * The same for bills whose rows are in the given entry with the given total field (receivables: entry,
     * e_recamount); a bill without a payment terms field gets one row.
     */
    public static void splitAndBuild(DynamicObject[] bills, String entryName, String totalField) {
        for (DynamicObject bill : bills) {
            // A bill with no rows in the entry totals zero and still gets its plan rows.
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                total = total.add(entry.getBigDecimal(totalField));
            }
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            // Rebuilding replaces any plan rows the bill already had.
            plans.clear();
            DynamicObject payCond = bill.containsProperty("paycond") ? bill.getDynamicObject("paycond") : null;
            DynamicObjectCollection terms = payCond == null ? null : payCond.getDynamicObjectCollection("entry");
            // Payment terms that have no rows count as none, so the whole total becomes a single
            // row.
            boolean byTerms = terms != null && !terms.isEmpty();
            int count = byTerms ? terms.size() : 1;
            BigDecimal rest = total;
            Date bizDate = bill.getDate("bizdate");
            for (int i = 0; i < count; i++) {
                BigDecimal amount = rest;
                int days = 0;
                if (byTerms) {
                    days = terms.get(i).getInt("days");
                    // Only rows before the last use their ratio. The last row takes what is left,
                    // so the rounding difference ends up there. For example, 1000.00 with ratios
                    // 30, 30 and 40 gives 300.00, 300.00 and 400.00.
                    if (i < count - 1) {
                        amount = total.multiply(terms.get(i).getBigDecimal("ratio")).divide(HUNDRED, total.scale(), RoundingMode.HALF_UP);
                    }
                }
                rest = rest.subtract(amount);
                DynamicObject plan = plans.addNew();
                // A bill without a bizdate gets plan rows with no due date. Without terms, days
                // stays 0, so the row is due on the bizdate itself.
                plan.set("planduedate", bizDate == null ? null : DateUtils.getNextDay(bizDate, days));
                plan.set("planpricetax", amount);
                // The unsettled and unlocked amounts both start at the full plan amount.
                plan.set("unplansettleamt", amount);
                plan.set("unplanlockamt", amount);
            }
        }
    }
}
