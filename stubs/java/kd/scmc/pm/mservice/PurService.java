// Stand-in for the supply-chain app's purchase service: writes prepaid amounts back to purchase orders in the store.
package kd.scmc.pm.mservice;

import java.util.List;
import java.util.Map;

import kd.scmc.common.CoreBillAmounts;

public class PurService {

    public void WbPrePaidAmount(List<Map<String, Object>> params) {
        CoreBillAmounts.writeBackPrePaid("pm_purorderbill", params);
    }
}
