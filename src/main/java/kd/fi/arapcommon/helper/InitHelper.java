package kd.fi.arapcommon.helper;

import java.util.Date;

/**
 * The initialisation state (start date, current date) of one org in an AR/AP init entity.
 */
public class InitHelper {

    public InitHelper(long orgId, String initEntity) {
        throw new UnsupportedOperationException();
    }

    public Date getCurrentDate() {
        throw new UnsupportedOperationException();
    }

    public Date getStartDate() {
        throw new UnsupportedOperationException();
    }
}
