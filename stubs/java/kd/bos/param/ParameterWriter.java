// Stand-in for the host platform's parameter writer: writes bill and bill-type parameters to entity bos_parameter.
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class ParameterWriter {

    public static void saveBillParameter(String formId, Map<String, Object> values) {
        JSONObject map = ParameterReader.readMap(formId, 0L, 0L);
        map.putAll(values);
        ParameterReader.write(formId, 0L, 0L, map.toJSONString());
    }

    public static void saveBillTypeParameter(String formId, long billTypeId, String json) {
        ParameterReader.write(formId, billTypeId, 0L, json);
    }
}
