// Stand-in for the supply-chain app's outsourcing order service: over-pay figures of sctm_scpo bills from the store.
package kd.scmc.sctm.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.common.CoreBillAmounts;

public class ScPoService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billIds) {
        return CoreBillAmounts.overPayInfo("sctm_scpo", billIds);
    }
}
