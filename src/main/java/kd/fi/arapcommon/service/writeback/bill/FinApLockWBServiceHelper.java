/*
 * Loads the given bills by id and applies each DisposerInfo whose sourceId equals a loaded bill's
 * id, then saves all loaded bills together at the end. Only the map's values are read; its keys
 * play no part. One signed amount is moved between the locked and unlocked fields of the detail
 * row and of the plan row whose id equals sourceEntryId.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Lock write-back of financial payables: inverse releases each DisposerInfo amount from the row's
 * locked amount into its unlocked amount, direct locks it again. The row is a detail or a plan row.
 */
public class FinApLockWBServiceHelper {

    public static void inverseWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        writeBack("ap_finapbill", "detailentry", "lockedamt", "unlockamt", billIds, disposerInfoMap, BigDecimal.ONE);
    }

    public static void directWriteBack(Set<Long> billIds, Map<Long, DisposerInfo> disposerInfoMap) {
        writeBack("ap_finapbill", "detailentry", "lockedamt", "unlockamt", billIds, disposerInfoMap, BigDecimal.ONE.negate());
    }

    /**
     * A sign of 1 subtracts the amount from the locked field and adds it to the unlocked one, and
     * a sign of -1 does the reverse. For example, disposing 30 on locked 100 and unlocked 0 gives
     * 70 and 30 for inverse, or 130 and -30 for direct. Entity and field names are parameters so
     * the receivable helper can reuse this.
     */
    static void writeBack(String entity, String entry, String lockedKey, String unlockKey, Set<Long> billIds,
                          Map<Long, DisposerInfo> disposerInfoMap, BigDecimal sign) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DisposerInfo info : disposerInfoMap.values()) {
                // Unboxes sourceId, so a DisposerInfo with a null sourceId throws
                // NullPointerException here.
                if (info.getSourceId() != bill.getLong("id")) {
                    continue;
                }
                BigDecimal amt = info.getDisposeAmt().multiply(sign);
                move(bill, entry, lockedKey, unlockKey, info.getSourceEntryId(), amt);
                move(bill, "planentity", "planlockedamt", "unplanlockamt", info.getSourceEntryId(), amt);
            }
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Changes every row with the given id, not only the first; an id absent from the entry changes
     * nothing. A null sourceEntryId fails while being unboxed at the call, before this runs.
     */
    private static void move(DynamicObject bill, String entry, String lockedKey, String unlockKey, long rowId, BigDecimal amt) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            if (row.getLong("id") == rowId) {
                row.set(lockedKey, row.getBigDecimal(lockedKey).subtract(amt));
                row.set(unlockKey, row.getBigDecimal(unlockKey).add(amt));
            }
        }
    }
}
