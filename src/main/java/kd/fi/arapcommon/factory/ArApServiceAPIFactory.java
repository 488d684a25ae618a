package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.api.settle.ISettleService;

/**
 * Gives the AR/AP API services by name.
 */
public class ArApServiceAPIFactory {

    public static Object getService(String serviceName) {
        throw new UnsupportedOperationException();
    }

    public static ISettleService getSettleService(String settleRelation) {
        throw new UnsupportedOperationException();
    }
}
