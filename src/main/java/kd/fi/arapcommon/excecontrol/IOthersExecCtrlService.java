package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An execution-control check that another app plugs in for an entity and operation.
 */
public interface IOthersExecCtrlService {

    /**
     * The fields the check reads from the bills.
     */
    Set<String> preparePropertys();

    /**
     * Checks the bills; returns bill id to message for the bills that fail.
     */
    Map<Long, String> validate(DynamicObject[] bills);
}
