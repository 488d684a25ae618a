/*
 * Checks how invoices are assigned to finance payables and taken back. AutoAssignService uses the
 * payable's own invoice rows. ManauAssignService spreads a claimed invoice over several payables.
 * ApDeleteInvEntryService removes invoice rows and restores the amounts on both sides. The helpers
 * seed invoices and payables whose total, row and open amounts agree. The tests then inspect the
 * in-memory bills or reload them after the service has run.
 */
package kd.fi.ap.mservice.assign;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.ApInvDeleteParam;

public class AssignServiceTest {

    private static final long BASE = 7260000L;

    /**
     * Each invoice has one row, and its header and row are wholly unrelated (unused), both equal
     * to the given amount.
     */
    private static DynamicObject invoice(long id, int unrelated, Object... fieldValues) {
        DynamicObject invoice = bill("ap_invoice", id, fieldValues);
        invoice.set("pricetaxtotal", unrelated);
        invoice.set("unrelatedamt", unrelated);
        row(invoice, "entry", "e_pricetaxtotal", unrelated, "e_unrelatedamt", unrelated);
        return invoice;
    }

    /**
     * Each amount becomes a fully uninvoiced detail row. The header's uninvoiced amount is the sum
     * of the rows, for example 60 for a single row of 60.
     */
    private static DynamicObject payable(long id, int... rowAmounts) {
        DynamicObject payable = bill("ap_finapbill", id);
        int total = 0;
        for (int rowAmount : rowAmounts) {
            row(payable, "detailentry", "e_pricetaxtotal", rowAmount, "e_uninvoicedamt", rowAmount);
            total += rowAmount;
        }
        payable.set("uninvoicedamt", total);
        return payable;
    }

    private static DynamicObject[] load(String entity, long... ids) {
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        // Loads by primary key using the type of a fresh empty object of the entity, and returns
        // the bills in the order of ids.
        return BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
    }

    @Test
    public void autoAssignTakesEachUnusedInvoiceFromTheOppositeRowsFirst() {
        // The rows are -20, 150 and 40, so 170 is uninvoiced. Invoice BASE + 11 has 100 unused.
        // BASE + 12 offers 80 but is capped at 30 by i_canuseamt. BASE + 13 already has 5 used, so
        // it is not among the invoice pks.
        DynamicObject bill = payable(BASE + 1, -20, 150, 40);
        row(bill, "inventry", "invid", BASE + 11);
        row(bill, "inventry", "invid", BASE + 12, "i_srctype", "6", "i_canuseamt", 30);
        row(bill, "inventry", "invid", BASE + 13, "i_usedamt", 5);
        save(bill, invoice(BASE + 11, 100), invoice(BASE + 12, 80), invoice(BASE + 13, 50));
        AutoAssignService service = new AutoAssignService();
        DynamicObject[] bills = load("ap_finapbill", BASE + 1);
        assertEquals(Arrays.asList(BASE + 11, BASE + 12), service.getInvoicePks(bills));

        Tuple<List<DynamicObject>, List<DynamicObject>> result = service.deductAmt(bills, load("ap_invoice", BASE + 11, BASE + 12, BASE + 13));

        DynamicObjectCollection rows = bills[0].getDynamicObjectCollection("detailentry");
        // The 130 taken from the invoices (100 + 30) clears the -20 row first, and 150 + (-20) =
        // 130 clears the 150 row as well. The 40 row stays open, and the header falls from 170 to
        // 40.
        assertAmt(0, rows.get(0).getBigDecimal("e_uninvoicedamt"));
        assertAmt(0, rows.get(1).getBigDecimal("e_uninvoicedamt"));
        assertAmt(40, rows.get(2).getBigDecimal("e_uninvoicedamt"));
        assertAmt(40, bills[0].getBigDecimal("uninvoicedamt"));
        DynamicObjectCollection invRows = bills[0].getDynamicObjectCollection("inventry");
        assertAmt(100, invRows.get(0).getBigDecimal("i_usedamt"));
        assertAmt(30, invRows.get(1).getBigDecimal("i_usedamt"));
        assertAmt(5, invRows.get(2).getBigDecimal("i_usedamt"));
        assertEquals(2, result.item2.size());
        // Invoice BASE + 11 is used up, and BASE + 12 keeps 80 - 30 = 50 unrelated on both its
        // header and its row.
        assertAmt(0, result.item2.get(0).getBigDecimal("unrelatedamt"));
        assertAmt(50, result.item2.get(1).getBigDecimal("unrelatedamt"));
        assertAmt(50, result.item2.get(1).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unrelatedamt"));
    }

    @Test
    public void claimedInvoiceIsSpreadOverThePayablesUntilItIsUsedUp() {
        // Payables of 60, 80 and 50 and one audited invoice of 100. getInvoicePks takes the ids as
        // a bracketed list string.
        save(payable(BASE + 21, 60), payable(BASE + 22, 80), payable(BASE + 23, 50),
                invoice(BASE + 31, 100, "tax", "13", "billstatus", "C", "businesssource", "ap_payapply"));
        ManauAssignService service = new ManauAssignService();
        List<?> pks = service.getInvoicePks("[" + (BASE + 31) + "]");
        DynamicObject[] bills = load("ap_finapbill", BASE + 21, BASE + 22, BASE + 23);

        Tuple<List<DynamicObject>, List<DynamicObject>> result = service.deductAmt(bills, load("ap_invoice", ((Number) pks.get(0)).longValue()));

        // The 100 is spread in order: 60 clears the first payable and the remaining 40 takes 40 of
        // the second's 80, which leaves it 40. The third payable gets no invoice row, although all
        // three bills are returned.
        assertEquals(3, result.item1.size());
        assertAmt(0, bills[0].getBigDecimal("uninvoicedamt"));
        assertAmt(40, bills[1].getBigDecimal("uninvoicedamt"));
        assertEquals(0, bills[2].getDynamicObjectCollection("inventry").size());
        DynamicObject invRow = bills[1].getDynamicObjectCollection("inventry").get(0);
        assertAmt(40, invRow.getBigDecimal("i_usedamt"));
        assertAmt(40, invRow.getBigDecimal("i_canuseamt"));
        assertEquals("1", invRow.getString("i_issupplement"));
        assertEquals(true, invRow.getBoolean("isprepayinv"));
        assertAmt(14.94, invRow.getBigDecimal("i_taxrate"));
        assertAmt(0, result.item2.get(0).getBigDecimal("unrelatedamt"));
    }

    @Test
    public void deletedInvoiceRowsGiveTheirAmountsBackToPayableAndInvoice() {
        // The payable has 100 on its row, 50 invoiced and 50 open, through invoice rows of 30
        // (BASE + 51) and 20 (BASE + 52). Invoice BASE + 51 has all 30 related and 0 unrelated.
        DynamicObject bill = payable(BASE + 41, 100);
        bill.set("uninvoicedamt", 50);
        row(bill, "inventry", "invid", BASE + 51, "i_usedamt", 30);
        row(bill, "inventry", "invid", BASE + 52, "i_usedamt", 20);
        DynamicObject assignedRow = bill.getDynamicObjectCollection("detailentry").get(0);
        assignedRow.set("e_uninvoicedamt", 50);
        assignedRow.set("e_invoicedamt", 50);
        DynamicObject invoice = invoice(BASE + 51, 0);
        invoice.set("pricetaxtotal", 30);
        invoice.getDynamicObjectCollection("entry").get(0).set("e_pricetaxtotal", 30);
        invoice.getDynamicObjectCollection("entry").get(0).set("e_relatedamt", 30);
        save(bill, payable(BASE + 42, 10), invoice);
        ApDeleteInvEntryService service = new ApDeleteInvEntryService();
        ApInvDeleteParam param = new ApInvDeleteParam();
        // The ids to delete are invoice ids matched against invid. initDelParam hands them over
        // before delApInvEntrys runs.
        param.setDelRowIds(new HashSet<>(Collections.singletonList(BASE + 51)));
        service.initDelParam(param);

        service.delApInvEntrys(load("ap_finapbill", BASE + 41, BASE + 42));

        DynamicObject[] saved = load("ap_finapbill", BASE + 41, BASE + 42);
        DynamicObjectCollection invRows = saved[0].getDynamicObjectCollection("inventry");
        assertEquals(1, invRows.size());
        assertEquals(BASE + 52, invRows.get(0).getLong("invid"));
        // Deleting the 30 row raises the uninvoiced amount from 50 to 80 and lowers the invoiced
        // amount from 50 to 20. The second payable, which has no such row, keeps its 10.
        assertAmt(80, saved[0].getBigDecimal("uninvoicedamt"));
        assertAmt(80, saved[0].getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_uninvoicedamt"));
        assertAmt(20, saved[0].getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_invoicedamt"));
        assertAmt(10, saved[1].getBigDecimal("uninvoicedamt"));
        DynamicObject savedInvoice = load("ap_invoice", BASE + 51)[0];
        // The invoice gets the 30 back as unrelated, and its row's related amount returns to 0.
        assertAmt(30, savedInvoice.getBigDecimal("unrelatedamt"));
        assertAmt(30, savedInvoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unrelatedamt"));
        assertAmt(0, savedInvoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_relatedamt"));
    }
}
