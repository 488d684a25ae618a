/*
 * Before the upgrade SQL, makes sure the bill type parameters of one ap_finapbill bill type and
 * one ap_busbill bill type list the bd_biztype records 1442619247460089856 and 1991983860619105280
 * in their entryentity. Both records are loaded once from cache and passed to updateBizType. That
 * method reads the parameter, appends the missing rows, serializes the whole parameter to JSON and
 * saves it back. A parameter that already holds the first record is left as it is.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 升级：AP单据类型系统参数的业务类型分录增加两种业务类型
 */
public class BizTypeOfBillTypeUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        resultMap.put("success", success);
        try {
            // Loaded once and shared by both bill types, so the same objects end up in each
            // parameter's new rows.
            DynamicObject bizType1151 = BusinessDataServiceHelper.loadSingleFromCache(1442619247460089856L, "bd_biztype");
            DynamicObject bizType1152 = BusinessDataServiceHelper.loadSingleFromCache(1991983860619105280L, "bd_biztype");

            //AP应付单
            updateBizType("ap_finapbill",535198337297582080L, bizType1151, bizType1152);
            //AP业务应付单
            updateBizType("ap_busbill",683777200847102976L, bizType1151, bizType1152);
        } catch (Exception e) {
            success = false;
            String log = ArApHelper.getStackTraceMessage(e);
            String info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }

        // On success the map holds success true; on failure success false and the stack trace.
        return new UpgradeResult(resultMap);
    }

    private void updateBizType(String formId, long billTypeId, DynamicObject bizType1151, DynamicObject bizType1152) {
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(
                formId, "bd_billtypeparameter", billTypeId);

        // A missing parameter means nothing is written for that bill type.
        if (param == null) {
            return;
        }

        DynamicObjectCollection entry = param.getDynamicObjectCollection("entryentity");

        boolean isExist1151 = false;
        for (DynamicObject row : entry) {
            long bizTypeId = row.getLong("biztypenumber.id");
            if (1442619247460089856L == bizTypeId) {
                isExist1151 = true;
            }
        }

        // Finding the 1442619247460089856 row ends the method without saving, so only a parameter
        // lacking it is changed, and the second id is then not checked.
        if (isExist1151) {
            return;
        }

        DynamicObject newRow1 = entry.addNew();
        newRow1.set("biztypenumber", bizType1151);
        newRow1.set("isdefault", Boolean.FALSE);
        // New rows are preset and never default, which leaves the existing default row as it was.
        newRow1.set("ispreset", Boolean.TRUE);

        boolean isExist1152 = false;
        // This scan also sees the row just added, which carries the other id and so never matches.
        for (DynamicObject row : entry) {
            long bizTypeId = row.getLong("biztypenumber.id");
            if (1991983860619105280L == bizTypeId) {
                isExist1152 = true;
            }
        }

        // the row added above still has to be saved when 1152 is already present
        if (!isExist1152) {
            DynamicObject newRow2 = entry.addNew();
            newRow2.set("biztypenumber", bizType1152);
            newRow2.set("isdefault", Boolean.FALSE);
            newRow2.set("ispreset", Boolean.TRUE);
        }

        // Setting onlyDbProperty to false and serializeDefaultValue to true makes the JSON carry
        // non-database properties and default-valued fields, so the saved string describes the
        // whole parameter.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(param.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        String jsonString = serializer.serializeToString(param, null);

        ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonString);
    }
}
