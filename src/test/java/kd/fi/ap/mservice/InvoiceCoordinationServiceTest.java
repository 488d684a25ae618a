package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceCoordinationServiceTest {

    private static final long BASE = 7220000L;

    @Test
    public void coordinationMapIsAppliedOnceToTheInvoiceAndPayable() throws Exception {
        DynamicObject invoice = bill("ap_invoice", BASE + 1, "billno", "INV-22", "pricetaxtotal", new BigDecimal(113),
                "tax", new BigDecimal(13), "unrelatedamt", new BigDecimal(113));
        row(invoice, "entry", "e_pricetaxtotal", new BigDecimal(113), "e_unrelatedamt", new BigDecimal(113));
        DynamicObject payable = bill("ap_finapbill", BASE + 2, "uninvoicedamt", new BigDecimal(200));
        row(payable, "detailentry", "e_pricetaxtotal", new BigDecimal(200), "e_uninvoicedamt", new BigDecimal(200));
        save(invoice, payable);
        Map<String, Object> invoiceParam = new HashMap<>();
        invoiceParam.put("invoiceid", BASE + 1);
        invoiceParam.put("finapbillid", BASE + 2);
        invoiceParam.put("amount", 50);
        CommonParam param = new CommonParam();
        param.put("invoiceparam", invoiceParam);

        new InvoiceCoordinationService().execute(param, null);
        new InvoiceCoordinationService().execute(param, null);

        DynamicObject savedPayable = BusinessDataServiceHelper.loadSingle(BASE + 2, "ap_finapbill");
        assertEquals(0, new BigDecimal(150).compareTo(savedPayable.getBigDecimal("uninvoicedamt")));
        assertEquals(0, new BigDecimal(50).compareTo(savedPayable.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_invoicedamt")));
        DynamicObjectCollection invRows = savedPayable.getDynamicObjectCollection("inventry");
        assertEquals(1, invRows.size());
        assertEquals(BASE + 1, invRows.get(0).getLong("invid"));
        assertEquals(0, new BigDecimal(50).compareTo(invRows.get(0).getBigDecimal("i_usedamt")));
        assertEquals("suppliercoordinate", invRows.get(0).getString("i_srctype"));
        DynamicObject savedInvoice = BusinessDataServiceHelper.loadSingle(BASE + 1, "ap_invoice");
        assertEquals(0, new BigDecimal(63).compareTo(savedInvoice.getBigDecimal("unrelatedamt")));
        assertEquals(0, new BigDecimal(50).compareTo(savedInvoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_relatedamt")));
    }
}
