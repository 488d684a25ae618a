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

    private static final long BASE = 8100000L;

    /**
     * Org BASE+n (AP open up to 2099 unless noInit); payment +30 of 100 from apply +20, settled on 2026-01-15 against
     * both rows (50 each) of payable +10 (records +50, +51); receipt +40 of 40.
     */
    private static long seed(long n, boolean noInit) {
        long b = BASE + n, org = b, cny = BASE + 1, partPay = BASE + 2, partRec = BASE + 3;
        save(bill("bd_paymenttype", partPay, "ispartpayment", true), bill("bd_receivingtype", partRec, "ispartreceivable", true));
        if (!noInit) {
            save(bill("ap_init", b + 5, "org", org, "currentdate", "2099-01-01"));
        }
        DynamicObject ap = bill("ap_finapbill", b + 10, "org", org, "billstatus", "C", "currency", cny);
        DynamicObject apply = bill("ap_payapply", b + 20, "aprseleamount", 100);
        row(apply, "entry", "id", (b + 20) * 10, "e_approvedamt", 100, "e_paidamt", 100);
        DynamicObject pay = bill("cas_paybill", b + 30, "org", org, "currency", cny, "paymenttype", partPay,
                "billstatus", "D", "sourcebilltype", "ap_payapply");
        row(pay, "entry", "id", (b + 30) * 10, "e_payableamt", 100, "e_settledamt", 100,
                "e_sourcebillid", b + 20, "e_sourcebillentryid", (b + 20) * 10);
        DynamicObject rec = bill("cas_recbill", b + 40, "org", org, "currency", cny, "receivingtype", partRec);
        row(rec, "entry", "id", (b + 40) * 10, "e_receivableamt", 40, "e_unsettledamt", 40);
        save(apply, pay, rec);
        for (int i = 0; i < 2; i++) {
            row(ap, "detailentry", "id", (b + 10) * 10 + i, "e_pricetaxtotal", 50, "settledamt", 50);
            DynamicObject record = bill("ap_settlerecord", b + 50 + i, "org", org, "settlerelation", "appaysettle", "settletype", "auto",
                    "settledate", "2026-01-15", "billentity", "ap_finapbill", "settleentry", "detailentry", "mainbillid", b + 10,
                    "mainbillentryid", (b + 10) * 10 + i, "maincurrency", cny, "exchangerate", 1, "totalsettleamt", 50);
            row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", b + 30, "billentryid", (b + 30) * 10,
                    "currency", cny, "e_exchangerate", 1, "settleamt", 50);
            save(record);
        }
        save(ap);
        return b;
    }

    private static String json(long b, String operate, int amount) {
        return "{\"operate\":\"" + operate + "\",\"recId\":" + (b + 40) + ",\"refundPayInfos\":[{\"targetPk\":" + (b + 30)
                + ",\"entryInfos\":[{\"targetEntryPk\":" + (b + 30) * 10 + ",\"refundAmt\":" + amount + "}]}]}";
    }

    private static void confirm(long b) {
        new RefundAndRenoteNewExecutor().confirm(RefundAndRenoteServiceHelper.confirmConvertParam(json(b, "refund", 40)));
    }

    private static BigDecimal amt(long id, String entity, String field) {
        return load(entity, id).getDynamicObjectCollection("entry").get(0).getBigDecimal(field);
    }

    private static DynamicObject payEntry(long b) {
        return load("cas_paybill", b + 30).getDynamicObjectCollection("entry").get(0);
    }

    private static DynamicObject[] records(long b, String relation) {
        return BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("settlerelation", "=", relation),
                new QFilter("org", "=", b), new QFilter("iswrittenoff", "=", false)});
    }

    private static DynamicObject[] refundRecords(long b) {
        return BusinessDataServiceHelper.load("ap_refundrenote_record", "", new QFilter[]{new QFilter("recbillid", "=", b + 40)});
    }

    @Test
    public void confirmTakesTheRefundOutOfThePayablesSettlementsOnceAndCancelPutsThemBack() {
        long b = seed(10, false);
        confirm(b);
        confirm(b);
        DynamicObject[] refunds = refundRecords(b);
        assertEquals(2, refunds.length);
        // the refund (40) comes off the payment's remaining pairings: 50 and 100 - 40 - 50
        DynamicObject[] apPay = records(b, "appaysettle");
        assertEquals(2, apPay.length);
        assertAmt(60, apPay[0].getBigDecimal("totalsettleamt").add(apPay[1].getBigDecimal("totalsettleamt")));
        assertAmt(60, refunds[0].getBigDecimal("newsettleamt").add(refunds[1].getBigDecimal("newsettleamt")));
        assertEquals(records(b, "payrecsettle")[0].getDate("settledate"), apPay[0].getDate("settledate"));
        assertAmt(40, load("ap_finapbill", b + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(b).getBigDecimal("e_unsettledamt"));
        assertAmt(0, amt(b + 40, "cas_recbill", "e_unsettledamt"));
        assertAmt(60, amt(b + 20, "ap_payapply", "e_paidamt"));
        assertTrue(payEntry(b).getBoolean("e_isfreeze"));

        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(b, "cancelRefund", -40)));
        assertEquals(0, refundRecords(b).length);
        assertEquals(0, records(b, "payrecsettle").length);
        for (DynamicObject record : records(b, "appaysettle")) {
            assertAmt(50, record.getBigDecimal("totalsettleamt"));
            assertEquals("2026-01-15", new SimpleDateFormat("yyyy-MM-dd").format(record.getDate("settledate")));
        }
        assertEquals(2, records(b, "appaysettle").length);
        assertAmt(0, load("ap_finapbill", b + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(b).getBigDecimal("e_unsettledamt"));
        assertAmt(40, amt(b + 40, "cas_recbill", "e_unsettledamt"));
        assertAmt(100, amt(b + 20, "ap_payapply", "e_paidamt"));
        assertFalse(payEntry(b).getBoolean("e_isfreeze"));
    }

    @Test
    public void aRowReversedByAPartRedCopyIsNotReversedAgainByCancelOrALaterConfirm() {
        // record +50 is vouchered and also settles a second payment row (30): confirm reverses only the refunded row, by a red copy
        long b = seed(200, false), p2 = (b + 30) * 10 + 1;
        DynamicObject pay = load("cas_paybill", b + 30);
        row(pay, "entry", "id", p2, "e_payableamt", 30, "e_settledamt", 30);
        DynamicObject ap = load("ap_finapbill", b + 10);
        ap.getDynamicObjectCollection("detailentry").get(0).set("e_pricetaxtotal", 80);
        ap.getDynamicObjectCollection("detailentry").get(0).set("settledamt", 80);
        DynamicObject record = load("ap_settlerecord", b + 50);
        record.set("isvoucher", true);
        record.set("totalsettleamt", 80);
        row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", b + 30, "billentryid", p2,
                "currency", BASE + 1, "e_exchangerate", 1, "settleamt", 30);
        save(pay, ap, record);
        confirm(b);
        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(b, "cancelRefund", -40)));
        assertAmt(0, load("ap_finapbill", b + 10).getBigDecimal("unsettleamount"));
        assertAmt(0, payEntry(b).getBigDecimal("e_unsettledamt"));
        confirm(b);
        assertAmt(40, load("ap_finapbill", b + 10).getBigDecimal("unsettleamount"));
        BigDecimal live = BigDecimal.ZERO;
        for (DynamicObject r : records(b, "appaysettle")) {
            live = live.add(r.getBigDecimal("totalsettleamt"));
        }
        // +50 (80, its first row reversed) and the 60 re-settled
        assertAmt(140, live);
    }

    @Test
    public void cancelOfARefundOnAVoucheredPartGivesTheLockedPayableRowBackWhole() {
        // payable row 80, locked, settled by payment rows of 50 and 30 taken from it, in one vouchered record; refund 20 of the 50
        long b = BASE + 300, cny = BASE + 1, apRow = (b + 10) * 10, p1 = (b + 30) * 10;
        save(bill("bd_paymenttype", BASE + 2, "ispartpayment", true), bill("bd_receivingtype", BASE + 3, "ispartreceivable", true),
                bill("ap_init", b + 5, "org", b, "currentdate", "2099-01-01"));
        DynamicObject ap = bill("ap_finapbill", b + 10, "org", b, "billstatus", "C", "currency", cny);
        row(ap, "detailentry", "id", apRow, "e_pricetaxtotal", 80, "settledamt", 80, "lockedamt", 80);
        DynamicObject pay = bill("cas_paybill", b + 30, "org", b, "currency", cny, "paymenttype", BASE + 2, "billstatus", "D",
                "sourcebilltype", "ap_finapbill");
        DynamicObject record = bill("ap_settlerecord", b + 50, "org", b, "settlerelation", "appaysettle", "settletype", "auto",
                "settledate", "2026-01-15", "billentity", "ap_finapbill", "settleentry", "detailentry", "mainbillid", b + 10,
                "mainbillentryid", apRow, "maincurrency", cny, "exchangerate", 1, "totalsettleamt", 80, "isvoucher", true);
        for (int amt : new int[]{50, 30}) {
            long p = amt == 50 ? p1 : p1 + 1;
            row(pay, "entry", "id", p, "e_payableamt", amt, "e_settledamt", amt, "e_sourcebillid", b + 10, "e_sourcebillentryid", apRow);
            row(record, "entry", "e_billentity", "cas_paybill", "e_settleentry", "entry", "billid", b + 30, "billentryid", p,
                    "currency", cny, "e_exchangerate", 1, "settleamt", amt);
            save(bill("botp_link", p, "srcentity", "ap_finapbill", "srcbillid", b + 10, "srcentryid", apRow,
                    "tgtentity", "cas_paybill", "tgtbillid", b + 30, "tgtentryid", p));
        }
        DynamicObject rec = bill("cas_recbill", b + 40, "org", b, "currency", cny, "receivingtype", BASE + 3);
        row(rec, "entry", "e_receivableamt", 20, "e_unsettledamt", 20);
        save(ap, pay, rec, record);
        new RefundAndRenoteNewExecutor().confirm(RefundAndRenoteServiceHelper.confirmConvertParam(json(b, "refund", 20)));
        assertApRow(b, 20, 60, 60, 20);
        new CancelRefundAndRenoteNewExecutor().cancel(RefundAndRenoteServiceHelper.cancelConvertParam(json(b, "cancelRefund", -20)));
        assertApRow(b, 0, 80, 80, 0);
    }

    /** The payable's first row: open, settled, locked and unlocked. */
    private static void assertApRow(long b, double... amounts) {
        DynamicObject row = load("ap_finapbill", b + 10).getDynamicObjectCollection("detailentry").get(0);
        String[] fields = {"unsettleamt", "settledamt", "lockedamt", "unlockamt"};
        for (int i = 0; i < fields.length; i++) {
            assertAmt(amounts[i], row.getBigDecimal(fields[i]));
        }
    }

    @Test
    public void aFailingStepRollsBackTheRefundRecordsSoARetryIsNotSkipped() {
        // no AP init for the org: the unsettle step fails after the refund records are written
        long b = seed(100, true);
        assertThrows(RuntimeException.class, () -> {
            try (TXHandle tx = TX.required("refundandrenote")) {
                try {
                    confirm(b);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
        assertEquals(0, refundRecords(b).length);
        assertEquals(2, records(b, "appaysettle").length);
        assertAmt(0, payEntry(b).getBigDecimal("e_unsettledamt"));
    }
}
