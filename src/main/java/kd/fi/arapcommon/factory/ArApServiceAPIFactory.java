/*
 * Turns a service name or a settle relation string into a new service object on each call, and
 * caches nothing. The two lookups treat unknown input differently: getService returns null, while
 * getSettleService throws.
 */
package kd.fi.arapcommon.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.business.invoice.CoordinationInvoiceServiceImpl;
import kd.fi.ap.business.invoice.delinv.FinApInvoiceEntryDeleteService;
import kd.fi.ap.mservice.api.settle.ApArSettleServiceImpl;
import kd.fi.ap.mservice.api.settle.FinPaySettleServiceImpl;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * Gives the AR/AP API services by name.
 */
public class ArApServiceAPIFactory {

    public static Object getService(String serviceName) {
        if (ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue().equals(serviceName)) {
            return new CoordinationInvoiceServiceImpl();
        }
        if (ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue().equals(serviceName)) {
            return new FinApInvoiceEntryDeleteService();
        }
        // An unknown or null name gives null, so callers must check for null before they cast.
        return null;
    }

    public static ISettleService getSettleService(String settleRelation) {
        // APARSETTLE is tested before the loop on purpose, because the loop would also match it
        // and return FinPaySettleServiceImpl.
        if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            return new ApArSettleServiceImpl();
        }
        // Every other relation value, for example "apself", gets FinPaySettleServiceImpl built
        // with that same string.
        for (SettleRelationEnum relation : SettleRelationEnum.values()) {
            if (relation.getValue().equals(settleRelation)) {
                return new FinPaySettleServiceImpl(settleRelation);
            }
        }
        // A value that is no relation, null included, ends here, and the message names it.
        throw new KDBizException(String.format(ResManager.loadKDString(
                "%s对应的服务实现未找到。", "ArApServiceAPIFactory_0", "fi-ap-mservice", new Object[0]), settleRelation));
    }
}
