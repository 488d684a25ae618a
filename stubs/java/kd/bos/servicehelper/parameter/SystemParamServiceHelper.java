// Stand-in for the host platform's parameter service: bill-type and app parameters kept in entity bos_parameter.
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {

    /** The bill-type parameter of a form and bill type as an object of paramFormId, or null when none is stored. */
    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        JSONObject map = ParameterReader.readMap(formId, billTypeId, 0L);
        return map.isEmpty() ? null : ORM.fromMap(EntityMetadataCache.getDataEntityType(paramFormId), map);
    }

    /** One parameter of an app (e.g. "ap") for an org. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        return ParameterReader.readMap(appId, 0L, orgId).get(key);
    }
}
