/*
 * Loads receipt bills of cas_recbill with a fixed field list of header data plus each entry's id
 * and open amount.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads receipts for settling.
 */
public class RecBillHandlerHelper {

    private static final String SELECTOR = "id,billno,billstatus,org,receivingtype,bizdate,entry.id,entry.e_unsettledamt";

    public static DynamicObject[] loadRec(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_recbill", SELECTOR, filters);
    }
}
