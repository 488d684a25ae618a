package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The initialisation state (start date, current date) of one org in an AR/AP init entity.
 */
public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        // At most one row is read for the org; with none, both getters return null.
        init = QueryServiceHelper.queryOne(initEntity, "startdate,currentdate", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }
}
