/*
 * Seeds pairs of an upstream payable or red receivable and a payment pushed from it, linked both
 * by source fields and by a botp_link. Drives ApPaySettleApi through settleByPayEntryId and
 * unSettleByPayId. The data is saved once for the whole class, so each test works only on its own
 * bills. Expected amounts follow from 80 open on each side and 30 settled per payment row.
 * Unsettle cases cover refund freezing, red copies of vouchered records, records shared by two
 * payments, and a repeated call.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.Result;

public class ApPaySettleApiTest {

    private static final long BASE = 7420000L;
    private static final long ORG = BASE, CNY = BASE + 1;
    /**
     * Upstream ids are ten apart, so the payment at id + 100, the second payment at id + 101 and
     * the links at id + 200 and id + 201 never collide across cases.
     */
    private static final long AP = BASE + 10, AR = BASE + 20, AR_ONLY = BASE + 30, AP_UNSETTLE = BASE + 40,
            AP_VOUCHERED = BASE + 50, AP_SHARED = BASE + 60, MIXED = BASE + 70, AP_TWICE = BASE + 80, AP_NO_REFUND = BASE + 90;

    /**
     * Runs once for the class rather than before each test, so amounts changed by one test stay
     * changed for the later ones.
     */
    @BeforeAll
    public static void seed() {
        // each upstream bill id + 100 is the payment pushed from it
        pushed("ap_finapbill", AP, "detailentry", "e_pricetaxtotal", "unsettleamt");
        pushed("ar_finarbill", AR, "entry", "e_recamount", "e_unsettleamt");
        pushed("ar_finarbill", AR_ONLY, "entry", "e_recamount", "e_unsettleamt");
        pushed("ap_finapbill", AP_UNSETTLE, "detailentry", "e_pricetaxtotal", "unsettleamt");
        pushed("ap_finapbill", AP_NO_REFUND, "detailentry", "e_pricetaxtotal", "unsettleamt");
        pushed("ap_finapbill", AP_VOUCHERED, "detailentry", "e_pricetaxtotal", "unsettleamt");
        // These two bills also get a second payment at id + 101. It has no source fields and
        // reaches the upstream row only through its botp_link.
        for (long shared : new long[]{AP_SHARED, AP_TWICE}) {
            pushed("ap_finapbill", shared, "detailentry", "e_pricetaxtotal", "unsettleamt");
            DynamicObject secondPay = bill("cas_paybill", shared + 101, "org", ORG, "currency", CNY);
            row(secondPay, "entry", "id", (shared + 101) * 10, "e_payableamt", 80, "e_unsettledamt", 80);
            save(secondPay, bill("botp_link", shared + 201, "srcentity", "ap_finapbill", "srcbillid", shared, "srcentryid", shared * 10,
                    "tgtentity", "cas_paybill", "tgtbillid", shared + 101, "tgtentryid", (shared + 101) * 10));
        }
        // The ap_init current date lies well after the payment's settle record, so the settle date
        // asserted in the first test can only come from that record.
        save(bill("ap_init", BASE + 3, "org", ORG, "currentdate", "2099-01-01"));
        save(bill("ap_settlerecord", BASE + 2, "settlerelation", "payrecsettle", "billentity", "cas_paybill",
                "mainbillid", AP + 100, "settledate", "2026-01-15"));
    }

    private static void pushed(String entity, long id, String entry, String total, String open) {
        pushed(entity, id, entry, total, open, bill("cas_paybill", id + 100, "org", ORG, "currency", CNY));
    }

    private static void pushed(String entity, long id, String entry, String total, String open, DynamicObject pay) {
        // a receivable a payment is pushed from (refunded to the customer) is red
        int amt = "ar_finarbill".equals(entity) ? -80 : 80;
        DynamicObject up = bill(entity, id, "org", ORG, "billstatus", "C", "currency", CNY, "unsettleamount", amt);
        row(up, entry, "id", id * 10, total, amt, open, amt);
        // The payment row id is the payment id times ten, the same id that settle() sends as
        // entryId.
        row(pay, "entry", "id", (id + 100) * 10, "e_payableamt", 80, "e_unsettledamt", 80,
                "e_sourcebillid", id, "e_sourcebillentryid", id * 10);
        save(up, pay, bill("botp_link", id + 200, "srcentity", entity, "srcbillid", id, "srcentryid", id * 10,
                "tgtentity", "cas_paybill", "tgtbillid", pay.getLong("id"), "tgtentryid", (id + 100) * 10));
    }

    /**
     * Builds one payInfos array with an entry of 30 for the first row of each payment, so a single
     * call can cover several payments.
     */
    private static Result settle(long... payIds) {
        StringBuilder infos = new StringBuilder();
        for (long id : payIds) {
            infos.append(infos.length() == 0 ? "" : ",").append("{\"payId\":").append(id).append(",\"entryId\":")
                    .append(id * 10).append(",\"entryNeedAmt\":30}");
        }
        return new ApPaySettleApi().settleByPayEntryId("{\"payInfos\":[" + infos + "]}");
    }

    private static BigDecimal open(String entity, long id, String entry, String field) {
        return load(entity, id).getDynamicObjectCollection(entry).get(0).getBigDecimal(field);
    }

    @Test
    public void payEntriesSettleAgainstTheirUpstreamBillsUpToTheAmountAndTakeThePayRecDate() {
        Result result = settle(AP + 100, AR + 100);
        assertTrue(result.isSuccess(), result.getMessage());
        // Each side settles 30 of its 80: the payable falls to 50, the red receivable rises from
        // -80 to -50, and the payment row falls to 50.
        assertAmt(50, open("ap_finapbill", AP, "detailentry", "unsettleamt"));
        assertAmt(-50, open("ar_finarbill", AR, "entry", "e_unsettleamt"));
        assertAmt(50, open("cas_paybill", AP + 100, "entry", "e_unsettledamt"));
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{
                new QFilter("settlerelation", "in", new String[]{"appaysettle", "arpaysettle"}), new QFilter("mainbillid", "in", new Long[]{AP, AR})});
        assertEquals(2, records.length);
        for (DynamicObject record : records) {
            // Both records carry the seeded payrecsettle record's date, even though that record
            // names only AP's payment.
            assertEquals("2026-01-15", new SimpleDateFormat("yyyy-MM-dd").format(record.getDate("settledate")));
        }
    }

    @Test
    public void paymentPushedOnlyFromReceivableSettlesAgainstIt() {
        assertTrue(settle(AR_ONLY + 100).isSuccess());
        assertAmt(-50, open("ar_finarbill", AR_ONLY, "entry", "e_unsettleamt"));
    }

    @Test
    public void unsettleByPayIdUndoesThePaymentsSettlementsAndFreezesIt() {
        settle(AP_UNSETTLE + 100);
        Result result = new ApPaySettleApi().unSettleByPayId("{\"refund\":true,\"payIds\":[" + (AP_UNSETTLE + 100) + "]}");
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, ((List<?>) result.getData()).size());
        assertAmt(80, open("ap_finapbill", AP_UNSETTLE, "detailentry", "unsettleamt"));
        assertAmt(80, open("cas_paybill", AP_UNSETTLE + 100, "entry", "e_unsettledamt"));
        // The record is gone rather than reversed, unlike the vouchered record in the test below.
        assertFalse(BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("mainbillid", "=", AP_UNSETTLE)}).length > 0);
        assertTrue(load("cas_paybill", AP_UNSETTLE + 100).getDynamicObjectCollection("entry").get(0).getBoolean("e_isfreeze"));
    }

    @Test
    public void unsettleThatIsNoRefundLeavesThePaymentUnfrozen() {
        settle(AP_NO_REFUND + 100);
        assertTrue(new ApPaySettleApi().unSettleByPayId("{\"refund\":false,\"payIds\":[" + (AP_NO_REFUND + 100) + "]}").isSuccess());
        assertAmt(80, open("ap_finapbill", AP_NO_REFUND, "detailentry", "unsettleamt"));
        assertFalse(load("cas_paybill", AP_NO_REFUND + 100).getDynamicObjectCollection("entry").get(0).getBoolean("e_isfreeze"));
    }

    @Test
    public void vouchedRecordIsReversedByRedCopyAndSharedRecordKeepsTheOtherPayment() {
        settle(AP_VOUCHERED + 100);
        DynamicObject vouchered = record(AP_VOUCHERED);
        vouchered.set("isvoucher", true);
        // Marking the record as vouchered before the unsettle makes it get reversed by a red copy
        // instead of removed.
        save(vouchered);
        // Settles the shared payable from both of its payments in one call, leaving 80 - 30 - 30 =
        // 20 open.
        settle(AP_SHARED + 100, AP_SHARED + 101);
        String payIds = "[" + (AP_VOUCHERED + 100) + "," + (AP_SHARED + 100) + "]";
        assertTrue(new ApPaySettleApi().unSettleByPayId("{\"refund\":true,\"payIds\":" + payIds + "}").isSuccess());

        // record() skips red copies, so this is the original record, now flagged as written off.
        assertTrue(record(AP_VOUCHERED).getBoolean("hadwrittenoff"));
        DynamicObject red = BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("mainbillid", "=", AP_VOUCHERED),
                new QFilter("iswrittenoff", "=", true)})[0];
        assertAmt(-30, red.getBigDecimal("totalsettleamt"));
        assertAmt(80, open("ap_finapbill", AP_VOUCHERED, "detailentry", "unsettleamt"));

        DynamicObject shared = record(AP_SHARED);
        assertEquals(1, shared.getDynamicObjectCollection("entry").size());
        // Only the row of the payment left out of payIds survives, so the total is 30 and the
        // payable goes from 20 back to 50.
        assertEquals(AP_SHARED + 101, shared.getDynamicObjectCollection("entry").get(0).getLong("billid"));
        assertAmt(30, shared.getBigDecimal("totalsettleamt"));
        assertAmt(50, open("ap_finapbill", AP_SHARED, "detailentry", "unsettleamt"));
        assertAmt(80, open("cas_paybill", AP_SHARED + 100, "entry", "e_unsettledamt"));
    }

    @Test
    public void secondUnsettleOfAPaymentInAVoucheredSharedRecordReversesItsRowOnlyOnce() {
        settle(AP_TWICE + 100, AP_TWICE + 101);
        DynamicObject shared = record(AP_TWICE);
        shared.set("isvoucher", true);
        save(shared);
        String param = "{\"refund\":true,\"payIds\":[" + (AP_TWICE + 100) + "]}";
        assertTrue(new ApPaySettleApi().unSettleByPayId(param).isSuccess());
        Result again = new ApPaySettleApi().unSettleByPayId(param);

        assertTrue(again.isSuccess(), again.getMessage());
        assertEquals(0, ((List<?>) again.getData()).size());
        // 50 = 20 + 30: the first payment's 30 comes back only once, whereas a second reversal
        // would have given 80.
        assertAmt(50, open("ap_finapbill", AP_TWICE, "detailentry", "unsettleamt"));
        assertEquals(1, BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("mainbillid", "=", AP_TWICE),
                new QFilter("iswrittenoff", "=", true)}).length);
    }

    @Test
    public void payRowSettledByTheApStepIsNotPairedAgainByTheArStep() {
        // One payment carries two rows, one pushed from a payable and one from a red receivable.
        // The second pushed() call adds its row to the same object and saves it again.
        long pay = MIXED + 100;
        DynamicObject mixed = bill("cas_paybill", pay, "org", ORG, "currency", CNY);
        pushed("ap_finapbill", MIXED, "detailentry", "e_pricetaxtotal", "unsettleamt", mixed);
        pushed("ar_finarbill", MIXED + 1, "entry", "e_recamount", "e_unsettleamt", mixed);
        String info = "{\"payId\":" + pay + ",\"entryId\":%d,\"entryNeedAmt\":%d}";
        // The rows are pay*10 for the payable and (MIXED + 101)*10 = pay*10 + 10 for the
        // receivable, and each asks for 30.
        assertTrue(new ApPaySettleApi().settleByPayEntryId(String.format("{\"payInfos\":[" + info + "," + info + "]}",
                pay * 10, 30, pay * 10 + 10, 30)).isSuccess());
        assertAmt(50, open("ap_finapbill", MIXED, "detailentry", "unsettleamt"));
        assertAmt(-50, open("ar_finarbill", MIXED + 1, "entry", "e_unsettleamt"));
        assertAmt(50, open("cas_paybill", pay, "entry", "e_unsettledamt"));
        assertAmt(50, load("cas_paybill", pay).getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unsettledamt"));
    }

    /**
     * Returns the first settle record of the bill that is not a red copy, and throws
     * ArrayIndexOutOfBoundsException when none matches.
     */
    private static DynamicObject record(long mainBillId) {
        return BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("mainbillid", "=", mainBillId),
                new QFilter("iswrittenoff", "=", false)})[0];
    }
}
