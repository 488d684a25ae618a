/*
 * Tests the upgrade plug-in and the invoicearticulate operation that build invoice match records
 * for payables from the invoice amounts those payables use. Payables are seeded with detail rows
 * of invoiced and uninvoiced amounts plus one invoice row. Match entries are read back from the
 * database as type:id:matched:assistant strings. The cases cover whole and split matches, a second
 * run, and payables that already have an entry, are not in status C, came from an invoice, or use
 * an invoice already matched to another payable.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.mservice.Seed;

public class InvoiceArticulateUpgradeTest {

    /**
     * All ids are offsets from BASE, and each test uses its own invoices and payables so their
     * match entries do not mix.
     */
    private static final long BASE = 7120000L;

    /**
     * Saves an invoice with one row whose related amount is relatedAmt.
     */
    private static void invoice(long id, int relatedAmt) {
        DynamicObject invoice = Seed.bill("ap_invoice", id, "billno", "INV-" + id);
        Seed.row(invoice, "entry", "e_relatedamt", relatedAmt);
        Seed.save(invoice);
    }

    /** A payable using usedAmt of an invoice, with detail rows given as (invoiced, uninvoiced) amount pairs. */
    private static long payable(long id, String status, String sourceType, long invId, int usedAmt, int... amounts) {
        DynamicObject bill = Seed.bill("ap_finapbill", id, "billno", "AP-" + id, "billstatus", status, "sourcebilltype", sourceType);
        // amounts is read in pairs, so an odd count makes amounts[i + 1] run past the end of the
        // array.
        for (int i = 0; i < amounts.length; i += 2) {
            Seed.row(bill, "detailentry", "e_invoicedamt", amounts[i], "e_uninvoicedamt", amounts[i + 1]);
        }
        // One invoice row links the payable to invoice invId, with usedAmt used.
        Seed.row(bill, "inventry", "invid", invId, "i_usedamt", usedAmt);
        Seed.save(bill);
        return id;
    }

    /** The match entries on a payable: bill type, bill id, matched and assistant amounts. */
    private static List<String> matches(long payableId) {
        List<String> result = new ArrayList<>();
        // Entries are joined to their record header, so an entry without a record is not returned.
        // Ordering by bill type puts ap_finapbill before ap_invoice.
        for (Row row : DB.queryDataSet("test", UpgradePluginTest.FI, "select e.fbilltype, e.fbillid, e.fmatchamt, e.fassmatchamt "
                + "from t_ap_invoicematchentry e, t_ap_invoicematchrecord r where r.fid = e.fid and e.fassbillid = ? "
                + "order by e.fbilltype", new Object[]{payableId})) {
            result.add(row.getString("fbilltype") + ":" + row.getLong("fbillid") + ":"
                    + row.getBigDecimal("fmatchamt").toPlainString() + ":" + row.getBigDecimal("fassmatchamt").toPlainString());
        }
        return result;
    }

    @Test
    public void upgradeBuildsMatchRecordsForPayablesWithUsedInvoices() {
        UpgradePluginTest.withInit(true, () -> {
            // Clears match records so the first run finds none. The second run further down then
            // reports records already present.
            DB.execute(UpgradePluginTest.FI, "delete from t_ap_invoicematchrecord");
            invoice(BASE + 1, 100);
            invoice(BASE + 2, 30);
            invoice(BASE + 3, 10);
            long whole = payable(BASE + 10, "C", "", BASE + 1, 100, 100, 0);
            // Rows of 50 and -20 invoiced against 30 used. The expected matches pair the -20 row
            // with the payable itself at 20 and -20, then the invoice at 30 and 30.
            long selfFirst = payable(BASE + 20, "C", "", BASE + 2, 30, 50, 0, -20, 0);
            // A row with invoiced 10 and uninvoiced -5 mixes signs, and no match is expected for
            // this payable.
            long mixedSigns = payable(BASE + 30, "C", "", BASE + 3, 10, 10, -5);
            InvoiceArticulateUpgradePlugin plugin = new InvoiceArticulateUpgradePlugin();

            // The first run is expected to log nothing.
            assertEquals("", plugin.afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").getLog());
            assertEquals(Collections.singletonList("ap_invoice:" + (BASE + 1) + ":100:100"), matches(whole));
            assertEquals(Arrays.asList("ap_finapbill:" + selfFirst + ":20:-20", "ap_invoice:" + (BASE + 2) + ":30:30"), matches(selfFirst));
            assertTrue(matches(mixedSigns).isEmpty());
            // Running again with another version finds the records made above and reports that
            // instead.
            assertTrue(plugin.afterExecuteSqlWithResult("1.0", "2", "ap", "ap.sql").getData().get("info").toString()
                    .startsWith("There is already a matching record"));
        });
    }

    @Test
    public void operationAddsMatchRecordsOnlyForPayablesThatHaveNone() {
        UpgradePluginTest.rolledBack(() -> {
            invoice(BASE + 4, 100);
            // Only none is expected to get a match: matched already has an entry, saved is in
            // status A, and fromInvoice has source type ap_invoice.
            long none = payable(BASE + 40, "C", "", BASE + 4, 40, 40, 0);
            long matched = payable(BASE + 41, "C", "", BASE + 4, 10, 10, 0);
            long saved = payable(BASE + 42, "A", "", BASE + 4, 10, 10, 0);
            long fromInvoice = payable(BASE + 43, "C", "ap_invoice", BASE + 4, 10, 10, 0);
            // A bare entry with no record header marks matched as already matched. matches()
            // cannot see this entry because it joins to the header.
            DB.execute(UpgradePluginTest.FI, "insert into t_ap_invoicematchentry (fid, fentryid, fassbilltype, fassbillid) values (?, ?, ?, ?)",
                    new Object[]{BASE + 90, BASE + 91, "ap_finapbill", matched});

            assertTrue(OperationServiceHelper.executeOperate("invoicearticulate", "ap_finapbill",
                    new Object[]{none, matched, saved, fromInvoice}, OperateOption.create()).isSuccess());
            assertEquals(Collections.singletonList("ap_invoice:" + (BASE + 4) + ":40:40"), matches(none));
            assertTrue(matches(matched).isEmpty() && matches(saved).isEmpty() && matches(fromInvoice).isEmpty());
        });
    }

    @Test
    public void operationSkipsPayablesWhoseInvoiceIsMatchedToAnotherPayable() {
        UpgradePluginTest.rolledBack(() -> {
            invoice(BASE + 5, 100);
            // Invoice 100 is used 40 by first and 20 by second. After first is matched in its own
            // call, second gets nothing, although the invoice's related amount of 100 exceeds the
            // 40 matched.
            long first = payable(BASE + 50, "C", "", BASE + 5, 40, 40, 0);
            long second = payable(BASE + 51, "C", "", BASE + 5, 20, 20, 0);
            OperationServiceHelper.executeOperate("invoicearticulate", "ap_finapbill", new Object[]{first}, OperateOption.create());
            OperationServiceHelper.executeOperate("invoicearticulate", "ap_finapbill", new Object[]{second}, OperateOption.create());

            assertEquals(Collections.singletonList("ap_invoice:" + (BASE + 5) + ":40:40"), matches(first));
            assertTrue(matches(second).isEmpty());
        });
    }
}
