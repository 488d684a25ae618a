/*
 * After the upgrade SQL, seeds the ap_stdconfig setting verify.apbilltype, a comma-separated list
 * of ap_finapbill bill type numbers, unless that setting already exists. The list starts from five
 * preset numbers and adds every bill type of that form whose number is outside an eight-item
 * preset list, so custom types are included and the three remaining presets are not. The work is
 * skipped entirely when ArApHelper.queryApIsNotInit() returns true. Otherwise it runs in a new
 * transaction whose errors are turned into a failed result map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class ApVerifyBillTypeUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A true result from queryApIsNotInit short-circuits with success and no log entry.
        if(ArApHelper.queryApIsNotInit()){
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info","is not need Upgrade");
            resultMap.put("success",Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success;
        String log;
        String info;
        success = true;
        log = "ApVerifyBillType Upgrade SUCCESS!";
        info = "ApVerifyBillType Upgrade SUCCESS!";
        // These prefilled success values stand unless upgrade or the catch below replaces them;
        // upgrade writes its failures into the same map.
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("info", info);
        try {
            upgrade(resultMap);

        } catch (Exception e) {
            success = false;
            log = getStackTraceMessage(e);
            info = log;
            // A failure puts success false, and the stack trace as log and info.
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    private void upgrade(Map<String, Object> resultMap) {
        // The work runs in its own new transaction, and errors inside it are written into
        // resultMap, with success false, rather than rethrown.
        try(TXHandle tx = TX.requiresNew("upgrade_apverifybilltype");) {
            DynamicObject apBillTypeParam = BusinessDataServiceHelper.loadSingle("ap_stdconfig", "key,value",
                    new QFilter[]{
                            new QFilter("key", "=", "verify.apbilltype")
                    });
            // A null result means the key was never written; an existing setting, even an edited
            // one, is left untouched.
            if (apBillTypeParam == null) {
                // apVerifyBillTypes returns a fresh ArrayList on each call, so appending custom
                // numbers to it below is allowed.
                List<String> apVerifyBillTypes = apVerifyBillTypes();

                List<String> apAllBillTypes = apAllBillTypes();
                DynamicObject[] apBillTypes = BusinessDataServiceHelper.load("bos_billtype", "number",
                        new QFilter[]{
                                new QFilter("billformid", "=", "ap_finapbill")
                        });
                for (DynamicObject apBillType : apBillTypes) {
                    String number = apBillType.getString("number");
                    // Skipping every preset number keeps the five defaults from being repeated and
                    // leaves out ApFin_borr_BT_S, ApFin_other_BT_S and ApFin_purfee_BT_S. Example:
                    // form types ApFin_pur_BT_S, ApFin_other_BT_S and a custom CUS01 give the
                    // value
                    // ApFin_pur_BT_S,ap_finapbill_asset_BT_S,ApFin_service_BT_S,ApFin_product_BT_S,ApFin_fee_BT_S,CUS01.
                    if (!apAllBillTypes.contains(number)) {
                        apVerifyBillTypes.add(number);
                    }
                }
                DynamicObject stdconfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
                stdconfig.set("key", "verify.apbilltype");
                // A form with no bill types still yields the five defaults, since the list never
                // starts empty.
                stdconfig.set("value", String.join(",", apVerifyBillTypes));
                stdconfig.set("desc",
                        ResManager.loadKDString("财务应付单参与核销的单据类型。", "ApVerifyBillTypeUpgradePlugin_0", "fi-ap-mservice"));
                SaveServiceHelper.save(new DynamicObject[]{stdconfig});
            }
        }catch (Exception e){
            resultMap.put("success", false);
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
        }
    }

    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }

    /**
     * The eight preset numbers, used only as an exclusion filter for the custom-type scan.
     */
    private List<String> apAllBillTypes() {
        List<String> apAllBillTypes = new ArrayList<>(8);
        apAllBillTypes.add("ApFin_borr_BT_S");
        apAllBillTypes.add("ApFin_fee_BT_S");
        apAllBillTypes.add("ApFin_other_BT_S");
        apAllBillTypes.add("ApFin_product_BT_S");
        apAllBillTypes.add("ApFin_pur_BT_S");
        apAllBillTypes.add("ApFin_purfee_BT_S");
        apAllBillTypes.add("ApFin_service_BT_S");
        apAllBillTypes.add("ap_finapbill_asset_BT_S");
        return apAllBillTypes;
    }

    /**
     * The five presets that take part in verification by default; their order is the order in the
     * saved value.
     */
    private List<String> apVerifyBillTypes() {
        List<String> apVerifyBillTypes = new ArrayList<>(5);
        apVerifyBillTypes.add("ApFin_pur_BT_S");
        apVerifyBillTypes.add("ap_finapbill_asset_BT_S");
        apVerifyBillTypes.add("ApFin_service_BT_S");
        apVerifyBillTypes.add("ApFin_product_BT_S");
        apVerifyBillTypes.add("ApFin_fee_BT_S");
        return apVerifyBillTypes;
    }
}
