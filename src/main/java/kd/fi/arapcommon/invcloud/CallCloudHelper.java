package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.invcloud.InvoiceCloudService;

/**
 * Calls the invoice cloud.
 */
public class CallCloudHelper {

    /**
     * The invoices of the given serial numbers; the map holds per org id its comma-joined serials.
     */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgSerialNos) {
        List<InvoiceVO> invoices = new ArrayList<>();
        for (Map.Entry<Long, String> org : orgSerialNos.entrySet()) {
            // One cloud query per org. For a value "A1,B2", the org's serial list is [A1, B2].
            String json = InvoiceCloudService.queryInvoices(org.getKey(), Arrays.asList(org.getValue().split(",")));
            // The results of all orgs go into one list, in the map's iteration order.
            invoices.addAll(JSON.parseArray(json, InvoiceVO.class));
        }
        return invoices;
    }
}
