package kd.fi.arapcommon.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.vo.UnSettleParam;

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
        if (objs.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong("id"));
        }
        QFilter filter = new QFilter("billentity", "=", objs[0].getDynamicObjectType().getName());
        filter.and("mainbillid", "in", ids).and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());
        for (Map.Entry<String, List<DynamicObject>> relation : SettleRecordOpHelper.classfySettleRecord(records).entrySet()) {
            getSettleService(relation.getKey()).unSettle(relation.getValue().toArray(new DynamicObject[0]), new UnSettleParam());
        }
    }

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /**
     * Locks the bills of both sides for the rest of the transaction.
     */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        Map<String, Set<Long>> billIds = new HashMap<>(2);
        for (DynamicObject[] bills : new DynamicObject[][]{mains, assts}) {
            for (DynamicObject bill : bills) {
                billIds.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new HashSet<>()).add(bill.getLong("id"));
            }
        }
        billIds.forEach((entity, ids) -> ConcurrencyCtrlUtil.addCtrlInTX(entity, "settle", ids, false));
    }
}
