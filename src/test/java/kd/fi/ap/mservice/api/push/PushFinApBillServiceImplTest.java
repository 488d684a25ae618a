/*
 * Pushes a business payable or a payable invoice into a finance payable through
 * PushFinApBillServiceImpl, then reloads the saved target to check its amounts, payment plan rows,
 * invoice rows and source links. Each test seeds its source bills with Seed, calls assignBillPush
 * or assignBillEntryPush, and loads the target bill by the first returned id. busBill builds the
 * seeded source bill and param builds the push request.
 */
package kd.fi.ap.mservice.api.push;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.ap.mservice.Seed;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.BOTPNewHelper;

public class PushFinApBillServiceImplTest {

    /**
     * The seeded bill ids, row ids, org id and terms id in this class are all offsets from this
     * value.
     */
    private static final long BASE = 8190000L;

    /** A business payable of org BASE: rows of (quantity, tax price) at 13%, tax included, under 30/70 terms. */
    static DynamicObject busBill(long id, int... qtyAndPrice) {
        // Two term rows: 30% due at once and 70% due after 30 days, saved together with the bill
        // under id BASE + 1.
        DynamicObject terms = Seed.bill("bd_paycondition", BASE + 1);
        Seed.row(terms, "entry", "ratio", 30, "days", 0);
        Seed.row(terms, "entry", "ratio", 70, "days", 30);
        DynamicObject bill = Seed.bill("ap_busbill", id, "billno", "BUS-" + id, "billstatus", "C", "org", BASE,
                "bizdate", "2024-01-01", "exchangerate", 1, "isincludetax", true, "paycond", BASE + 1);
        // The varargs are read in (quantity, price) pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Row ids are id * 10 + i, so a bill's first row is id *
        // 10 and its second row is id * 10 + 2. Each row has a unit coefficient of 10.
        for (int i = 0; i < qtyAndPrice.length; i += 2) {
            Seed.row(bill, "entry", "id", id * 10 + i, "quantity", qtyAndPrice[i], "e_taxunitprice", qtyAndPrice[i + 1],
                    "e_taxrate", 13, "unitcoefficient", 10);
        }
        Seed.save(terms, bill);
        return bill;
    }

    /**
     * A null sourEntryId is a whole-bill push. values overrides fields of the target, and
     * invEntrys become its invoice rows.
     */
    static AssignBillPushParam param(long sourBillId, Long sourEntryId, Map<String, Object> values, List<Map<String, Object>> invEntrys) {
        AssignBillPushParam param = new AssignBillPushParam();
        param.setSourBillId(sourBillId);
        param.setSourEntryId(sourEntryId);
        param.setTarFieldValueMap(values);
        param.setTarInvEntrys(invEntrys);
        return param;
    }

    @Test
    public void pushesSourceBillToPayableWithAmountsPlanRowsCloudInvoiceAndLinks() {
        busBill(BASE + 10, 2, 113);
        DynamicObject inv = Seed.bill("invcloud_invoice", BASE + 20, "org", BASE, "serialno", "SN-8190", "invoicetype", "1",
                "totalamount", 339, "invoiceamount", 300, "taxamount", 39, "canbededuction", "1", "invoicedate", "2024-01-05");
        Seed.row(inv, "items", "taxrate", new BigDecimal("0.13"));
        Seed.save(inv);
        // The source row has quantity 2, but the override sets 3, so the push prices 3 × 113 = 339
        // tax included.
        Map<String, Object> values = new HashMap<>();
        values.put("quantity", 3);
        // The invoice row names the cloud invoice seeded above only by its serial number.
        Map<String, Object> invRow = new HashMap<>();
        invRow.put("i_srctype", "invcloud");
        invRow.put("i_serialno", "SN-8190");

        List<Object> ids = new PushFinApBillServiceImpl().assignBillPush("ap_busbill",
                Collections.singletonList(param(BASE + 10, null, values, Collections.singletonList(invRow))), null);

        DynamicObject bill = load("ap_finapbill", ids.get(0));
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        // 339 tax included at 13% gives 339 / 1.13 = 300 net. Open settle and uninvoiced amounts
        // start at the full 339, and the unverified amount at the net 300.
        assertAmt(300, row.getBigDecimal("e_amount"));
        assertAmt(339, row.getBigDecimal("e_pricetaxtotal"));
        assertAmt(339, row.getBigDecimal("unsettleamt"));
        assertAmt(300, row.getBigDecimal("e_unverifyamt"));
        // Quantity 3 times unit coefficient 10 gives 30.
        assertAmt(30, row.getBigDecimal("baseunitqty"));
        assertAmt(339, bill.getBigDecimal("unsettleamount"));
        assertAmt(339, bill.getBigDecimal("uninvoicedamt"));
        assertAmt(300, bill.getBigDecimal("unverifyamount"));
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        assertEquals(2, plans.size());
        // The plan splits 339 by the terms: 339 × 30% = 101.70 and 339 × 70% = 237.30. The second
        // row falls due 30 days after the biz date.
        assertAmt(101.70, plans.get(0).getBigDecimal("unplansettleamt"));
        assertAmt(237.30, plans.get(1).getBigDecimal("planpricetax"));
        assertEquals("2024-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(plans.get(1).getDate("planduedate")));
        DynamicObject invEntry = bill.getDynamicObjectCollection("inventry").get(0);
        // The row requested as "invcloud" is stored with source type "suppliercoordinate". The
        // 0.13 rate on the cloud invoice item appears as 13.
        assertEquals("suppliercoordinate", invEntry.getString("i_srctype"));
        assertAmt(339, invEntry.getBigDecimal("i_pricetaxtotal"));
        assertAmt(13, invEntry.getBigDecimal("i_taxrate"));
        assertTrue(bill.getBoolean("istaxdeduction"));
        // The link table maps the target detail row back to source row (BASE + 10) * 10, which is
        // the first row busBill created.
        assertEquals(Long.valueOf((BASE + 10) * 10), BOTPNewHelper.loadNearSourceRowIds("ap_finapbill", "detailentry",
                new Long[]{(Long) ids.get(0)}, new Long[]{row.getLong("id")}, "ap_busbill").get(row.getLong("id")));
    }

    @Test
    public void entryPushTakesOnlyTheGivenRowsAndInvoiceSourceIsFullyInvoiced() {
        // Rows 1 × 113 and 4 × 113. The entry id (BASE + 30) * 10 + 2 picks the second row, so the
        // target has one row worth 4 × 113 = 452.
        busBill(BASE + 30, 1, 113, 4, 113);
        List<Object> ids = new PushFinApBillServiceImpl().assignBillEntryPush("ap_busbill", "entry",
                Collections.singletonList(param(BASE + 30, (BASE + 30) * 10 + 2, new HashMap<>(), Collections.emptyList())), null);
        DynamicObject bill = load("ap_finapbill", ids.get(0));
        assertEquals(1, bill.getDynamicObjectCollection("detailentry").size());
        assertAmt(452, bill.getBigDecimal("pricetaxtotal"));

        // A payable invoice pushed as the source gives a payable that is fully invoiced: invoiced
        // 113, uninvoiced 0. It is still entirely unsettled.
        DynamicObject invoice = Seed.bill("ap_invoice", BASE + 40, "org", BASE, "issuedate", "2024-02-01");
        Seed.row(invoice, "entry", "e_amount", 100, "e_taxrate", 13, "e_pricetaxtotal", 113);
        Seed.save(invoice);
        ids = new PushFinApBillServiceImpl().assignBillPush("ap_invoice",
                Collections.singletonList(param(BASE + 40, null, new HashMap<>(), Collections.emptyList())), null);
        bill = load("ap_finapbill", ids.get(0));
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        assertAmt(113, row.getBigDecimal("e_invoicedamt"));
        assertAmt(0, row.getBigDecimal("e_uninvoicedamt"));
        assertAmt(0, bill.getBigDecimal("uninvoicedamt"));
        assertAmt(113, bill.getBigDecimal("unsettleamount"));
    }

    @Test
    public void pushWithoutSourceIdsIsRefused() {
        // An entry push with a null source entry id is refused before any bill is built.
        KDBizException e = assertThrows(KDBizException.class, () -> new PushFinApBillServiceImpl().assignBillEntryPush("ap_busbill", "entry",
                Collections.singletonList(param(BASE + 10, null, new HashMap<>(), Collections.emptyList())), null));
        assertEquals("下推参数中的源单ID或源单分录ID不能为空。", e.getMessage());
    }
}
