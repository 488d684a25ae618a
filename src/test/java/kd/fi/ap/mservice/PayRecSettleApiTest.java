/*
 * Checks that settling a payment against a receipt by entry id takes the refund amount off the
 * chosen payment row and off the receipt. It also checks that one payrecsettle record is written,
 * carrying the settle date of the written-off record already on that payment row. The bills are
 * saved once for the class in seed, and the single test calls the API and reads them back.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.Result;

public class PayRecSettleApiTest {

    /**
     * Every id is an offset from one base, which keeps this class's rows apart from the other test
     * classes' id ranges.
     */
    private static final long BASE = 7430000L;
    private static final long ORG = BASE, CNY = BASE + 1, PART_PAY = BASE + 2, PART_REC = BASE + 3;
    private static final long PAY = BASE + 10, REC = BASE + 20, RED_RECORD = BASE + 30;

    @BeforeAll
    public static void seed() {
        // The payment has two open rows, 100 and 60; only the first one is refunded.
        DynamicObject pay = bill("cas_paybill", PAY, "org", ORG, "currency", CNY, "paymenttype", PART_PAY);
        row(pay, "entry", "id", PAY * 10, "e_payableamt", 100, "e_unsettledamt", 100);
        row(pay, "entry", "id", PAY * 10 + 1, "e_payableamt", 60, "e_unsettledamt", 60);
        DynamicObject rec = bill("cas_recbill", REC, "org", ORG, "currency", CNY, "receivingtype", PART_REC);
        row(rec, "entry", "id", REC * 10, "e_receivableamt", 90, "e_unsettledamt", 90);
        // A written-off appaysettle record on the first payment row; the new payrecsettle record
        // must copy its settledate.
        DynamicObject red = bill("ap_settlerecord", RED_RECORD, "settlerelation", "appaysettle", "iswrittenoff", true,
                "settledate", "2026-01-15");
        row(red, "entry", "e_billentity", "cas_paybill", "billid", PAY, "billentryid", PAY * 10);
        // Both types are flagged as partial, and the bills refer to them through paymenttype and
        // receivingtype.
        save(bill("bd_paymenttype", PART_PAY, "ispartpayment", true), bill("bd_receivingtype", PART_REC, "ispartreceivable", true),
                pay, rec, red);
    }

    @Test
    public void refundedPayEntrySettlesAgainstTheReceiptAndRedRecordsTakeItsDate() {
        // Refunds 40 of the first payment row against the receipt of 90: that row should go from
        // 100 to 60 unsettled, the receipt from 90 to 50, and the second row should stay at 60.
        Result result = new PayRecSettleApi().settleByEntryId("[{\"recId\":" + REC + ",\"payInfos\":[{\"payId\":" + PAY
                + ",\"entryId\":" + PAY * 10 + ",\"entryRefundAmt\":40}]}]");
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{
                new QFilter("settlerelation", "=", "payrecsettle"), new QFilter("mainbillid", "=", PAY)});
        assertEquals(1, records.length);
        assertAmt(40, records[0].getBigDecimal("totalsettleamt"));
        DynamicObject payBill = load("cas_paybill", PAY);
        assertAmt(60, payBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        assertAmt(60, payBill.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unsettledamt"));
        assertAmt(50, load("cas_recbill", REC)
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        assertEquals(records[0].getDate("settledate"), load("ap_settlerecord", RED_RECORD).getDate("settledate"));
    }
}
