/*
 * A distributed-transaction step that triggers invoice coordination. doExecute takes the
 * "invoiceparam" map from the CommonParam it receives and passes it to the coordination invoice
 * service obtained from the ArAp service factory. An empty or absent map ends the step without
 * calling that service. Both paths return a null response, and failures surface as exceptions.
 * getIdempotentProperties builds the idempotency key from this class name and the parameter, so
 * the framework can recognise a repeated delivery of the same parameter.
 */
package kd.fi.ap.mservice;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

public class InvoiceCoordinationService extends BaseECService implements IdempotentService {
    protected static final Log logger = LogFactory.getLog(InvoiceCoordinationService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        logger.info("InvoiceCoordinationService doExecute begin.");
        CommonParam ecParam = ((CommonParam) param);

        Map<String, Object> invoiceParam = (Map<String, Object>) ecParam.get("invoiceparam");
        logger.info("InvoiceCoordinationService doExecute invoiceParam is " + invoiceParam);
        if (ObjectUtils.isEmpty(invoiceParam)) {
            return null;
        }
        CoordinationInvoiceService coordinationInvoiceService = (CoordinationInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());
        coordinationInvoiceService.coordinationInvoice(invoiceParam);
        logger.info("InvoiceCoordinationService doExecute end.");
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
