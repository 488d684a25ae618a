package kd.fi.arapcommon.invcloud;

import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * Calls the invoice cloud.
 */
public class CallCloudHelper {

    /**
     * The invoices of the given serial numbers; the map holds per org id its comma-joined serials.
     */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgSerialNos) {
        throw new UnsupportedOperationException();
    }
}
