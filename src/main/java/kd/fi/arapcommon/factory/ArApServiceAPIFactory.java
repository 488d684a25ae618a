package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.api.settle.ISettleService;

/**
 * Gives the AR/AP API services by name.
 */
public class ArApServiceAPIFactory {

    public static Object getService(String serviceName) {
        if (kd.fi.arapcommon.enums.ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue().equals(serviceName)) {
            return new kd.fi.ap.business.invoice.CoordinationInvoiceServiceImpl();
        }
        if (kd.fi.arapcommon.enums.ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue().equals(serviceName)) {
            return new kd.fi.ap.business.invoice.delinv.FinApInvoiceEntryDeleteService();
        }
        return null;
    }

    public static ISettleService getSettleService(String settleRelation) {
        if (kd.fi.arapcommon.enums.SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            return new kd.fi.ap.mservice.api.settle.ApArSettleServiceImpl();
        }
        for (kd.fi.arapcommon.enums.SettleRelationEnum relation : kd.fi.arapcommon.enums.SettleRelationEnum.values()) {
            if (relation.getValue().equals(settleRelation)) {
                return new kd.fi.ap.mservice.api.settle.FinPaySettleServiceImpl(settleRelation);
            }
        }
        throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                "%s对应的服务实现未找到。", "ArApServiceAPIFactory_0", "fi-ap-mservice", new Object[0]), settleRelation));
    }
}
