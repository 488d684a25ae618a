// Stand-in for the host platform's parameter reader: bill, bill-type and app parameters kept in entity bos_parameter.
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {

    /** The bill parameter of a form: an object with one value per stored key. */
    public static DynamicObject getBillParameter(String formId) {
        DynamicObject param = new DynamicObject(new DynamicObjectType(formId, null, null, true));
        for (Map.Entry<String, Object> e : readMap(formId, 0L, 0L).entrySet()) {
            param.set(e.getKey(), e.getValue());
        }
        return param;
    }

    /** The stored row of a parameter (form or app, bill type, org), or null. */
    static DynamicObject row(String formId, long billTypeId, long orgId) {
        return BusinessDataServiceHelper.loadSingle("bos_parameter", "id,data", new QFilter[]{
                new QFilter("formid", "=", formId).and("billtypeid", "=", billTypeId).and("orgid", "=", orgId)});
    }

    /** The stored JSON of a parameter as a map (empty when there is none). */
    public static JSONObject readMap(String formId, long billTypeId, long orgId) {
        DynamicObject row = row(formId, billTypeId, orgId);
        JSONObject map = row == null || row.getString("data").isEmpty() ? null : JSON.parseObject(row.getString("data"));
        return map == null ? new JSONObject() : map;
    }

    /** Writes the JSON of a parameter, creating its row when there is none. */
    public static void write(String formId, long billTypeId, long orgId, String json) {
        DynamicObject row = row(formId, billTypeId, orgId);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_parameter");
            row.set("formid", formId);
            row.set("billtypeid", billTypeId);
            row.set("orgid", orgId);
        }
        row.set("data", json);
        ORM.save(new DynamicObject[]{row});
    }
}
