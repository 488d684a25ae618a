package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * Locks bills of an entity for an operation until the current transaction ends.
 */
public class ConcurrencyCtrlUtil {

    /**
     * Locks the bills' rows in the current transaction (select for update): another transaction that
     * writes them waits until this one ends.
     */
    public static void addCtrlInTX(String entity, String operation, Set<Long> billIds, boolean isLockAll) {
        // Returning early avoids an "in ()" clause, which SQL does not accept.
        if (billIds.isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        // One placeholder per id; for example, 3 ids give "?,?,?".
        for (int i = 0; i < billIds.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        // Always runs on the AP route, whatever the entity. The rows are only locked; the result
        // is not read.
        DB.queryDataSet(operation, DBRouteConst.AP, "select fid from " + EntityMetadataCache.getDataEntityType(entity).getTableName()
                + " where fid in (" + marks + ") for update", billIds.toArray());
    }
}
