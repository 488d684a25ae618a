package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Queries of settle records by the bills on their main or assistant side.
 */
public class SettleRecordQueryHelper {

    public static boolean isExistsSettlesByMain(String recordEntity, String billEntity, Object[] billIds, QFilter filter) {
        throw new UnsupportedOperationException();
    }

    public static boolean isExistsSettlesByAsst(String recordEntity, String billEntity, Object[] billIds, QFilter filter) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject[] getSettleRecords(String recordEntity, String selector, String billEntity, Object[] billIds, QFilter filter) {
        throw new UnsupportedOperationException();
    }
}
