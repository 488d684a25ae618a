package kd.fi.arapcommon.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * Automatic settlement of a bill against the bills it is linked to, as main or assistant side.
 */
public abstract class AbsAutoSettleService {

    public abstract void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;

    /**
     * Bills are settled one after another. The first KDBizException stops the loop, and later
     * bills are not settled.
     */
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        for (DynamicObject obj : objs) {
            autoSettle(obj, isMain);
        }
    }

    /**
     * Hook to undo the settlements the bills are main of; nothing here calls it.
     */
    protected void unSettle4Main(DynamicObject[] objs) {
    }

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /**
     * Locks the bills of both sides for the rest of the transaction.
     */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        // Ids are grouped by entity name, so each entity gets one lock query, and repeated ids
        // count once.
        Map<String, Set<Long>> billIds = new HashMap<>(2);
        for (DynamicObject[] bills : new DynamicObject[][]{mains, assts}) {
            for (DynamicObject bill : bills) {
                billIds.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new HashSet<>()).add(bill.getLong("id"));
            }
        }
        // The locks hold only until the current transaction ends, so call this inside the
        // transaction that settles.
        billIds.forEach((entity, ids) -> ConcurrencyCtrlUtil.addCtrlInTX(entity, "settle", ids, false));
    }
}
