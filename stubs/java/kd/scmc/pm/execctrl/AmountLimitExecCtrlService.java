// Stand-in for another app's execution-control plug-in: fails the bills whose pricetaxtotal is over 10000.
package kd.scmc.pm.execctrl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

public class AmountLimitExecCtrlService implements IOthersExecCtrlService {

    private static final BigDecimal LIMIT = new BigDecimal(10000);

    @Override
    public Set<String> preparePropertys() {
        return Collections.singleton("pricetaxtotal");
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] bills) {
        Map<Long, String> messages = new HashMap<>();
        for (DynamicObject bill : bills) {
            if (bill.getBigDecimal("pricetaxtotal").compareTo(LIMIT) > 0) {
                messages.put(bill.getLong("id"), bill.getString("billno") + " is over the amount limit " + LIMIT);
            }
        }
        return messages;
    }
}
