package kd.fi.arapcommon.service.freeze;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Freezes or unfreezes prepaid payments: the payment entries named by id, or all entries of the
 * payment bills named by id, get e_isfreeze set or cleared.
 */
public abstract class AbstractFinApPrePayFreezeService {

    public void freeze(Set<Long> ids, boolean isFreeze) {
        // ids may mix bill ids and entry ids; either kind loads the bill.
        QFilter filter = new QFilter("id", "in", ids).or(new QFilter("entry.id", "in", ids));
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,entry.id,entry.e_isfreeze", filter.toArray());
        for (DynamicObject payBill : payBills) {
            // A bill id in ids sets every entry of that bill. Otherwise only the entries whose ids
            // are listed are set.
            boolean wholeBill = ids.contains(payBill.getLong("id"));
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                if (wholeBill || ids.contains(entry.getLong("id"))) {
                    entry.set("e_isfreeze", isFreeze);
                }
            }
        }
        // All loaded bills are saved in one call.
        SaveServiceHelper.save(payBills);
    }
}
