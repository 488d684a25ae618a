package kd.fi.ap.piaozone;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务应付单发票相关的处理。
 */
public class InvoiceHelper {

    public static void updateFinTaxDeductionLogic(DynamicObject[] finBills, boolean isSave) {
        throw new UnsupportedOperationException();
    }

}
