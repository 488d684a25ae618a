package kd.fi.arapcommon.excecontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the execution-control configuration (arap_execcontrol).
 */
public class ExecCtrlHelper {

    /**
     * The enabled controls configured for the entity and operation.
     */
    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        // Only enabled controls count, and entity number and operation name must both match
        // exactly.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and("bizobj.number", "=", entityKey);
        filter.and("operation", "=", opName);
        // Only the plugin, the filter JSON and the entity number are loaded for each control.
        return BusinessDataServiceHelper.load("arap_execcontrol", "plugin,datafilterjson_tag,bizobj.number", filter.toArray());
    }
}
