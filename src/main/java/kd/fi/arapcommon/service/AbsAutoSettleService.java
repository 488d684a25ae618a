package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Automatic settlement of a bill against the bills it is linked to, as main or assistant side.
 */
public abstract class AbsAutoSettleService {

    public abstract void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;

    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        for (DynamicObject obj : objs) {
            autoSettle(obj, isMain);
        }
    }

    /**
     * Unsettles the settle records in which the given bills are the main side.
     */
    protected void unSettle4Main(DynamicObject[] objs) {
        throw new UnsupportedOperationException();
    }

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /**
     * Locks the bills of both sides for the rest of the transaction.
     */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        throw new UnsupportedOperationException();
    }
}
