/*
 * Finds settle records of a given record entity by their bills. A bill counts when it is the
 * record's main bill, held in the header as billentity plus mainbillid, or an assistant bill on an
 * entry row, held as e_billentity plus billid. Every query also passes the caller's filter as a
 * second filter.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of settle records by the bills on their main or assistant side.
 */
public class SettleRecordQueryHelper {

    public static boolean isExistsSettlesByMain(String recordEntity, String billEntity, Object[] billIds, QFilter filter) {
        return QueryServiceHelper.exists(recordEntity, new QFilter[]{byMain(billEntity, billIds), filter});
    }

    public static boolean isExistsSettlesByAsst(String recordEntity, String billEntity, Object[] billIds, QFilter filter) {
        return QueryServiceHelper.exists(recordEntity, new QFilter[]{byAsst(billEntity, billIds), filter});
    }

    /**
     * The records in which the bills are the main or an assistant side.
     */
    public static DynamicObject[] getSettleRecords(String recordEntity, String selector, String billEntity, Object[] billIds, QFilter filter) {
        // A record is loaded when the bills are its main side or appear on any of its entry rows;
        // the two matches are joined with or before the caller's filter is added.
        return BusinessDataServiceHelper.load(recordEntity, selector, new QFilter[]{byMain(billEntity, billIds).or(byAsst(billEntity, billIds)), filter});
    }

    private static QFilter byMain(String billEntity, Object[] billIds) {
        return new QFilter("billentity", "=", billEntity).and("mainbillid", "in", billIds);
    }

    private static QFilter byAsst(String billEntity, Object[] billIds) {
        // Matches on entry fields, so one entry row naming one of the bills is enough for its
        // record to qualify.
        return new QFilter("entry.e_billentity", "=", billEntity).and("entry.billid", "in", billIds);
    }
}
