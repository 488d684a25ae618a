/*
 * Contract for linking one invoice to a payable bill from a parameter map.
 */
package kd.fi.ap.business.invoice;

import java.util.Map;

/**
 * 发票协同服务。
 */
public interface CoordinationInvoiceService {

    void coordinationInvoice(Map<String, Object> param);

}
