// Stand-in for the supply-chain app's purchase contract service: over-pay figures and prepaid write-back of contracts.
package kd.scmc.conm.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.common.CoreBillAmounts;

public class PurConmService {

    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> billIds) {
        return CoreBillAmounts.overPayInfo("conm_purcontract", billIds);
    }

    public void WbPrePaidAmount(List<Map<String, Object>> params) {
        CoreBillAmounts.writeBackPrePaid("conm_purcontract", params);
    }
}
