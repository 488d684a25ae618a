package kd.fi.arapcommon.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates the data filters of conversion and execution-control conditions.
 */
public class BOTPConditionHelper {

    public static Set<String> getFormulaFieldsName(String entityKey, String dataFilterJson) {
        throw new UnsupportedOperationException();
    }

    public static boolean isMatch(DynamicObject bill, String dataFilterJson) {
        throw new UnsupportedOperationException();
    }
}
