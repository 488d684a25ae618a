/*
 * Sets each payable bill's istaxdeduction flag from its invoice rows and, only when asked, saves
 * all the bills in one call.
 */
package kd.fi.ap.piaozone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务应付单发票相关的处理。
 */
public class InvoiceHelper {

    /**
     * 应付单有发票且发票全部可抵扣时，应付单为可抵扣。
     */
    public static void updateFinTaxDeductionLogic(DynamicObject[] finBills, boolean isSave) {
        for (DynamicObject finBill : finBills) {
            // Starts false for a bill with no invoice rows, so such a bill is never marked
            // deductible.
            boolean deduction = !finBill.getDynamicObjectCollection("inventry").isEmpty();
            for (DynamicObject invEntry : finBill.getDynamicObjectCollection("inventry")) {
                // Once any row is not deductible, the flag stays false for the rest of the loop.
                deduction = deduction && invEntry.getBoolean("i_istaxdeduction");
            }
            finBill.set("istaxdeduction", deduction);
        }
        // With isSave false the flags are set only in memory, and the caller must save the bills.
        if (isSave) {
            SaveServiceHelper.save(finBills);
        }
    }

}
