/*
 * Drives the refund-and-renote confirm and cancel executors against seeded payables, pay
 * applications, payments and receipts. Each test checks what the executors write to settle
 * records, bill amounts, the application's paid amount and the payment row's freeze flag. Each
 * test builds its own org and id range, either through seed or inline, builds the request with
 * json, and converts it through RefundAndRenoteServiceHelper before calling an executor. The cases
 * are a repeated confirm, a cancel after a confirm, a vouchered record that is reversed only in
 * part, a locked payable row, and a failure rolled back by an outer transaction.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;

public class RefundAndRenoteExecutorTest {

    /**
     * Each test adds its own offset (10, 200, 300, 100), so the orgs and bill ids of the tests
     * never meet.
     */
    private static final long BASE = 8100000L;

    /**
     * Org BASE+n (AP open up to 2099 unless noInit); payment +30 of 100 from apply +20, settled on 2026-01-15 against
     * both rows (50 each) of payable +10 (records +50, +51); receipt +40 of 40.
     */
    private static long seed(long n, boolean noInit) {
        // The currency and the two partial types use fixed ids shared by every call, while the org
        // and all bill ids follow base.
        long base = BASE + n, org = base, cny = BASE + 1, partPay = BASE + 2, partRec = BASE + 3;
        save(bill("bd_paymenttype", partPay, "ispartpayment", true), bill("bd_receivingtype", partRec, "ispartreceivable", true));
        // Skipping the ap_init row leaves the org without an AP start; the rollback test relies on
        // this to make its unsettle step fail.
        if (!noInit) {
            save(bill("ap_init", base + 5, "org", org, "currentdate", "2099-01-01"));
        }
        DynamicObject ap = bill("ap_finapbill", base + 10, "org", org, "billstatus", "C", "currency", cny);
        DynamicObject apply = bill("ap_payapply", base + 20, "aprseleamount", 100);
        // The application row shows 100 paid; the confirm test expects 60 after refunding 40, and
        // 100 again after cancel.
        row(apply, "entry", "id", (base + 20) * 10, "e_approvedamt", 100, "e_paidamt", 100);
        DynamicObject pay = bill("cas_paybill", base + 30, "org", org, "currency", cny, "paymenttype", partPay,
                "billstatus", "D", "sourcebilltype", "ap_payapply");
        // The single payment row is settled 100 and points back at the application row through
        // e_sourcebillid and e_sourcebillentryid.
        row(pay, "entry", "id", (base + 30) * 10, "e_payableamt", 100, "e_settledamt", 100,
                "e_sourcebillid", base + 20, "e_sourcebillentryid", (base + 20) * 10);
        DynamicObject rec = bill("cas_recbill", base + 40, "org", org, "currency", cny, "receivingtype", partRec);
        row(rec, "entry", "id", (base + 40) * 10, "e_receivableamt", 40, "e_unsettledamt", 40);
        save(apply, pay, rec);
        // Two payable rows of 50, each fully settled by its own appaysettle record (+50 and +51);
        // both records have one entry on the same payment row, so that row's 100 is split 50/50.
        for (int i = 0; i < 2; i++) {
            row(ap, "detailentry", "id", (base + 10) * 10 + i, "e_pricetaxtotal", 50, "settledamt", 50);
            DynamicObject record = bill("ap_settlerecord", base + 50 + i, "org", org, "settlerelation", "appaysettle", "settletype", "auto",
                    "settledate", "2026-01-15", "billentity", "ap_finapbill", "settleentry", "detailentry", "mainbillid", base + 10,
                    "mainbillentryid", (base + 10) * 10 + i, "maincurrency", cny, "exchangerate", 1, "totalsettleamt", 50);
            row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", base + 30, "billentryid", (base + 30) * 10,
                    "currency", cny, "e_exchangerate", 1, "settleamt", 50);
            save(record);
        }
        // The payable is saved only after the loop has added both of its detail rows.
        save(ap);
        return base;
    }

    /**
     * Builds the request: the operate verb, the receipt id, and one refund row on the payment's
     * first entry; cancel passes the negative of the amount refunded.
     */
    private static String json(long base, String operate, int amount) {
        return "{\"operate\":\"" + operate + "\",\"recId\":" + (base + 40) + ",\"refundPayInfos\":[{\"targetPk\":" + (base + 30)
                + ",\"entryInfos\":[{\"targetEntryPk\":" + (base + 30) * 10 + ",\"refundAmt\":" + amount + "}]}]}";
    }

    private static void confirm(long base) {
        new RefundAndRenoteNewExecutor().confirm(RefundAndRenoteServiceHelper.confirmConvertParam(json(base, "refund", 40)));
    }

    private static BigDecimal amt(long id, String entity, String field) {
        return load(entity, id).getDynamicObjectCollection("entry").get(0).getBigDecimal(field);
    }

    private static DynamicObject payEntry(long base) {
        return load("cas_paybill", base + 30).getDynamicObjectCollection("entry").get(0);
    }

    private static DynamicObject[] records(long base, String relation) {
        // iswrittenoff false keeps out written-off records, so sums over the result count only
        // what is still settled.
        return BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("settlerelation", "=", relation),
                new QFilter("org", "=", base), new QFilter("iswrittenoff", "=", false)});
    }

    private static DynamicObject[] refundRecords(long base) {
        // Refund records are found by the receipt they were made for.
        return BusinessDataServiceHelper.load("ap_refundrenote_record", "", new QFilter[]{new QFilter("recbillid", "=", base + 40)});
    }

    @Test
    public void confirmTakesTheRefundOutOfThePayablesSettlementsOnceAndCancelPutsThemBack() {
        long base = seed(10, false);
        // The second confirm must not take the refund off again; the counts and amounts below are
        // those of a single refund.
        confirm(base);
        confirm(base);
        DynamicObject[] refunds = refundRecords(base);
        assertEquals(2, refunds.length);
        // the refund (40) comes off the payment's remaining pairings: 50 and 100 - 40 - 50
        DynamicObject[] apPay = records(base, "appaysettle");
        assertEquals(2, apPay.length);
        // The two live appaysettle records carry 60 between them (100 - 40), and the refund
        // records' new settle amounts add up to the same 60.
        assertAmt(60, apPay[0].getBigDecimal("totalsettleamt").add(apPay[1].getBigDecimal("totalsettleamt")));
        assertAmt(60, refunds[0].getBigDecimal("newsettleamt").add(refunds[1].getBigDecimal("newsettleamt")));
        // The appaysettle records left after the confirm take the settledate of the payrecsettle
        // record it wrote.
        assertEquals(records(base, "payrecsettle")[0].getDate("settledate"), apPay[0].getDate("settledate"));
        // After the confirm, 40 is open again on the payable and the receipt's 40 is fully used;
        // the payment row is frozen.
        assertAmt(40, load("ap_finapbill", base + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(base).getBigDecimal("e_unsettledamt"));
        assertAmt(0, amt(base + 40, "cas_recbill", "e_unsettledamt"));
        assertAmt(60, amt(base + 20, "ap_payapply", "e_paidamt"));
        assertTrue(payEntry(base).getBoolean("e_isfreeze"));

        // Cancel must remove the refund and payrecsettle records and bring back both appaysettle
        // records at 50 with their seeded date.
        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(base, "cancelRefund", -40)));
        assertEquals(0, refundRecords(base).length);
        assertEquals(0, records(base, "payrecsettle").length);
        for (DynamicObject record : records(base, "appaysettle")) {
            assertAmt(50, record.getBigDecimal("totalsettleamt"));
            assertEquals("2026-01-15", new SimpleDateFormat("yyyy-MM-dd").format(record.getDate("settledate")));
        }
        assertEquals(2, records(base, "appaysettle").length);
        assertAmt(0, load("ap_finapbill", base + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(base).getBigDecimal("e_unsettledamt"));
        assertAmt(40, amt(base + 40, "cas_recbill", "e_unsettledamt"));
        assertAmt(100, amt(base + 20, "ap_payapply", "e_paidamt"));
        assertFalse(payEntry(base).getBoolean("e_isfreeze"));
    }

    @Test
    public void aRowReversedByAPartRedCopyIsNotReversedAgainByCancelOrALaterConfirm() {
        // record +50 is vouchered and also settles a second payment row (30): confirm reverses only the refunded row, by a red copy
        long base = seed(200, false), payRow2 = (base + 30) * 10 + 1;
        // Adds a second payment row of 30, raises payable row one and record +50 to 80 (50 from
        // the first payment row and 30 from the new one), and marks the record vouchered.
        DynamicObject pay = load("cas_paybill", base + 30);
        row(pay, "entry", "id", payRow2, "e_payableamt", 30, "e_settledamt", 30);
        DynamicObject ap = load("ap_finapbill", base + 10);
        ap.getDynamicObjectCollection("detailentry").get(0).set("e_pricetaxtotal", 80);
        ap.getDynamicObjectCollection("detailentry").get(0).set("settledamt", 80);
        DynamicObject record = load("ap_settlerecord", base + 50);
        record.set("isvoucher", true);
        record.set("totalsettleamt", 80);
        row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", base + 30, "billentryid", payRow2,
                "currency", BASE + 1, "e_exchangerate", 1, "settleamt", 30);
        save(pay, ap, record);
        // Confirm, then cancel, then confirm again: after the cancel the payable and the payment
        // row are fully settled again, and the second confirm opens 40 on the payable once more.
        confirm(base);
        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(base, "cancelRefund", -40)));
        assertAmt(0, load("ap_finapbill", base + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(base).getBigDecimal("e_unsettledamt"));
        confirm(base);
        assertAmt(40, load("ap_finapbill", base + 10).getBigDecimal("unsettleamount"));
        // Adds up the totals of all live appaysettle records of the org, including those written
        // by the two confirms.
        BigDecimal live = BigDecimal.ZERO;
        for (DynamicObject r : records(base, "appaysettle")) {
            live = live.add(r.getBigDecimal("totalsettleamt"));
        }
        // +50 (80, its first row reversed) and the 60 re-settled
        assertAmt(140, live);
    }

    @Test
    public void cancelOfARefundOnAVoucheredPartGivesTheLockedPayableRowBackWhole() {
        // payable row 80, locked, settled by payment rows of 50 and 30 taken from it, in one vouchered record; refund 20 of the 50
        long base = BASE + 300, cny = BASE + 1, apRow = (base + 10) * 10, payRow1 = (base + 30) * 10;
        save(bill("bd_paymenttype", BASE + 2, "ispartpayment", true), bill("bd_receivingtype", BASE + 3, "ispartreceivable", true),
                bill("ap_init", base + 5, "org", base, "currentdate", "2099-01-01"));
        DynamicObject ap = bill("ap_finapbill", base + 10, "org", base, "billstatus", "C", "currency", cny);
        // The row of 80 is fully settled and fully locked; the refund of 20 should leave 20 open,
        // 60 settled, 60 locked and 20 unlocked, and the cancel should restore 0, 80, 80 and 0.
        row(ap, "detailentry", "id", apRow, "e_pricetaxtotal", 80, "settledamt", 80, "lockedamt", 80);
        DynamicObject pay = bill("cas_paybill", base + 30, "org", base, "currency", cny, "paymenttype", BASE + 2, "billstatus", "D",
                "sourcebilltype", "ap_finapbill");
        DynamicObject record = bill("ap_settlerecord", base + 50, "org", base, "settlerelation", "appaysettle", "settletype", "auto",
                "settledate", "2026-01-15", "billentity", "ap_finapbill", "settleentry", "detailentry", "mainbillid", base + 10,
                "mainbillentryid", apRow, "maincurrency", cny, "exchangerate", 1, "totalsettleamt", 80, "isvoucher", true);
        // Two passes build payment rows of 50 (payRow1) and 30 (payRow1 + 1). Each row is sourced
        // from the payable row, added to the vouchered record, and given a botp_link row from the
        // payable row to it.
        for (int amt : new int[]{50, 30}) {
            long payRow = amt == 50 ? payRow1 : payRow1 + 1;
            row(pay, "entry", "id", payRow, "e_payableamt", amt, "e_settledamt", amt, "e_sourcebillid", base + 10, "e_sourcebillentryid", apRow);
            row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", base + 30, "billentryid", payRow,
                    "currency", cny, "e_exchangerate", 1, "settleamt", amt);
            save(bill("botp_link", payRow, "srcentity", "ap_finapbill", "srcbillid", base + 10, "srcentryid", apRow,
                    "tgtentity", "cas_paybill", "tgtbillid", base + 30, "tgtentryid", payRow));
        }
        DynamicObject rec = bill("cas_recbill", base + 40, "org", base, "currency", cny, "receivingtype", BASE + 3);
        // The receipt holds exactly the 20 to be refunded.
        row(rec, "entry", "e_receivableamt", 20, "e_unsettledamt", 20);
        save(ap, pay, rec, record);
        // Refunds 20 of the first payment row, the one of 50.
        new RefundAndRenoteNewExecutor().confirm(RefundAndRenoteServiceHelper.confirmConvertParam(json(base, "refund", 20)));
        assertApRow(base, 20, 60, 60, 20);
        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(base, "cancelRefund", -20)));
        assertApRow(base, 0, 80, 80, 0);
    }

    /** The payable's first row: open, settled, locked and unlocked. */
    private static void assertApRow(long base, double... amounts) {
        DynamicObject row = load("ap_finapbill", base + 10).getDynamicObjectCollection("detailentry").get(0);
        String[] fields = {"unsettleamt", "settledamt", "lockedamt", "unlockamt"};
        for (int i = 0; i < fields.length; i++) {
            assertAmt(amounts[i], row.getBigDecimal(fields[i]));
        }
    }

    @Test
    public void aFailingStepRollsBackTheRefundRecordsSoARetryIsNotSkipped() {
        // no AP init for the org: the unsettle step fails after the refund records are written
        long base = seed(100, true);
        // The confirm runs inside an outer required transaction; marking that transaction for
        // rollback before rethrowing also undoes the refund records written before the failing
        // step.
        assertThrows(RuntimeException.class, () -> {
            try (TXHandle tx = TX.required("refundandrenote")) {
                try {
                    confirm(base);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
        // Nothing is left behind: no refund records, both appaysettle records are still live, and
        // the payment row has no unsettled amount, so a retry starts from the seeded state.
        assertEquals(0, refundRecords(base).length);
        assertEquals(2, records(base, "appaysettle").length);
        assertAmt(0, payEntry(base).getBigDecimal("e_unsettledamt"));
    }
}
