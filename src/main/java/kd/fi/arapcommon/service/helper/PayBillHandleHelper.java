/*
 * Loads payment bills (cas_paybill) and paid bills (ap_paidbill) with one shared field list, and
 * writes assistant settle entries back through SettleSide.
 */
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Loads payment and paid bills for settling and writes settled amounts back to them.
 */
public class PayBillHandleHelper {

    private static final String SELECTOR = "id,billno,billstatus,org,sourcebilltype,paymenttype,bizdate,"
            + "entry.id,entry.e_unsettledamt,entry.e_settledamt,entry.e_sourcebillid,entry.e_sourcebillentryid";

    public static DynamicObject[] loadPay(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_paybill", SELECTOR, filters);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_paidbill", SELECTOR, filters);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Both entities map to SettleSide.PAY, so each entry's amount moves between e_unsettledamt
        // and e_settledamt of its entry row, negated when the scheme is not settling.
        SettleSide.disposeAsst(entryList, scheme);
    }
}
