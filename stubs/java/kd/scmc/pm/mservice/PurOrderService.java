// Stand-in for the supply-chain app's purchase order service: over-pay figures of pm_purorderbill bills from the store.
package kd.scmc.pm.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.common.CoreBillAmounts;

public class PurOrderService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billIds) {
        return CoreBillAmounts.overPayInfo("pm_purorderbill", billIds);
    }
}
