package kd.fi.arapcommon.excecontrol;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the execution-control configuration (arap_execcontrol).
 */
public class ExecCtrlHelper {

    /**
     * The enabled controls configured for the entity and operation.
     */
    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        throw new UnsupportedOperationException();
    }
}
