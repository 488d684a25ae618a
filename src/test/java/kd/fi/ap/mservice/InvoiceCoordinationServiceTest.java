/*
 * Applies a supplier-coordination map through InvoiceCoordinationService.execute. The map carries
 * an invoice id, a payable id and an amount under the CommonParam key invoiceparam. The service
 * writes the amount to both the payable and the invoice. Running it twice with the same param
 * changes the bills only once.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;

public class InvoiceCoordinationServiceTest {

    private static final long BASE = 7220000L;

    @Test
    public void coordinationMapIsAppliedOnceToTheInvoiceAndPayable() throws Exception {
        // Invoice of 113 with 113 unrelated, and payable of 200 uninvoiced.
        DynamicObject invoice = bill("ap_invoice", BASE + 1, "billno", "INV-22", "pricetaxtotal", 113,
                "tax", 13, "unrelatedamt", 113);
        row(invoice, "entry", "e_pricetaxtotal", 113, "e_unrelatedamt", 113);
        DynamicObject payable = bill("ap_finapbill", BASE + 2, "uninvoicedamt", 200);
        row(payable, "detailentry", "e_pricetaxtotal", 200, "e_uninvoicedamt", 200);
        save(invoice, payable);
        Map<String, Object> invoiceParam = new HashMap<>();
        invoiceParam.put("invoiceid", BASE + 1);
        invoiceParam.put("finapbillid", BASE + 2);
        invoiceParam.put("amount", 50);
        CommonParam param = new CommonParam();
        param.put("invoiceparam", invoiceParam);

        // The second identical call must not apply the 50 again.
        new InvoiceCoordinationService().execute(param, null);
        new InvoiceCoordinationService().execute(param, null);

        DynamicObject savedPayable = load("ap_finapbill", BASE + 2);
        // 200 - 50 leaves 150 uninvoiced on the payable.
        assertAmt(150, savedPayable.getBigDecimal("uninvoicedamt"));
        assertAmt(50, savedPayable.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_invoicedamt"));
        // A single invoice row linking the invoice with 50 used, marked suppliercoordinate.
        DynamicObjectCollection invRows = savedPayable.getDynamicObjectCollection("inventry");
        assertEquals(1, invRows.size());
        assertEquals(BASE + 1, invRows.get(0).getLong("invid"));
        assertAmt(50, invRows.get(0).getBigDecimal("i_usedamt"));
        assertEquals("suppliercoordinate", invRows.get(0).getString("i_srctype"));
        DynamicObject savedInvoice = load("ap_invoice", BASE + 1);
        // 113 - 50 leaves 63 unrelated on the invoice.
        assertAmt(63, savedInvoice.getBigDecimal("unrelatedamt"));
        assertAmt(50, savedInvoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_relatedamt"));
    }
}
