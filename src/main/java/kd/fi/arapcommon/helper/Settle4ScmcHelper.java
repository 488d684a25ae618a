package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Write-back of paid amounts to purchase orders and contracts.
 */
public class Settle4ScmcHelper {

    /** Sends the rows whose core bill is a purchase order to the purchase app, those of a contract to the contract app. */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> params, boolean isSettle) {
        // Rows are sorted by mainbillentity. Rows of any other core bill, or with none, go to
        // neither service.
        List<Map<String, Object>> orders = new ArrayList<>(params.size());
        List<Map<String, Object>> contracts = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Object entity = param.get("mainbillentity");
            if ("pm_purorderbill".equals(entity)) {
                orders.add(param);
            } else if ("conm_purcontract".equals(entity)) {
                contracts.add(param);
            }
        }
        // An empty group makes no service call.
        if (!orders.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPrePaidAmount", new Object[]{orders});
        }
        if (!contracts.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "WbPrePaidAmount", new Object[]{contracts});
        }
    }
}
