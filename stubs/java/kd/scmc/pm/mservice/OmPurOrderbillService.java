// Stand-in for the supply-chain app's simple outsourcing order service: over-pay figures of pm_om_purorderbill bills from the store.
package kd.scmc.pm.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.common.CoreBillAmounts;

public class OmPurOrderbillService {

    public List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> billIds) {
        return CoreBillAmounts.overPayInfo("pm_om_purorderbill", billIds);
    }
}
