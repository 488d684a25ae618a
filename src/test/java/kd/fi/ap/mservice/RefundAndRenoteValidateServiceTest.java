/*
 * Checks the refund-and-renote validation: an allowed refund succeeds, and each rejected case
 * returns its own message. One seeded set covers every case. It holds a plain payment settled by
 * an appaysettle record, one with an arpaysettle entry in another currency, one settled against a
 * receipt, one whose only record row is reversed, and a receipt that is itself settled. The
 * validate helper sends one refund row on a payment's first entry.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.vo.Result;

public class RefundAndRenoteValidateServiceTest {

    private static final long BASE = 7410000L;
    private static final long REC = BASE + 1, SETTLED_REC = BASE + 2, PAY = BASE + 3, MIXED_PAY = BASE + 4, RECSETTLED_PAY = BASE + 5, REVERSED_PAY = BASE + 6;
    private static final long CNY = BASE + 8, USD = BASE + 9;

    @BeforeAll
    public static void seed() {
        // The record row flagged e_hadwrittenoff has been reversed by a red copy, so only the
        // payment's own 50 unsettled counts toward its limit.
        DynamicObject reversed = record(BASE + 15, "appaysettle", "ap_finapbill", BASE + 23, CNY, "cas_paybill", REVERSED_PAY, CNY);
        reversed.getDynamicObjectCollection("entry").get(0).set("e_hadwrittenoff", true);
        save(reversed, pay(REVERSED_PAY), bill("cas_recbill", REC), bill("cas_recbill", SETTLED_REC),
                pay(PAY), pay(MIXED_PAY), pay(RECSETTLED_PAY),
                record(BASE + 11, "recpaysettle", "cas_recbill", SETTLED_REC, CNY, "cas_paybill", RECSETTLED_PAY, CNY),
                record(BASE + 12, "appaysettle", "ap_finapbill", BASE + 20, CNY, "cas_paybill", PAY, CNY),
                record(BASE + 13, "arpaysettle", "ar_finarbill", BASE + 21, CNY, "cas_paybill", MIXED_PAY, USD),
                record(BASE + 14, "payrecsettle", "cas_paybill", RECSETTLED_PAY, CNY, "cas_recbill", BASE + 22, CNY));
    }

    private static DynamicObject pay(long id) {
        DynamicObject pay = bill("cas_paybill", id);
        // Each payment has one row with 50 unsettled; a record row of 100 on that row raises the
        // refund limit to 50 + 100 = 150.
        row(pay, "entry", "id", id * 10, "e_unsettledamt", 50);
        return pay;
    }

    private static DynamicObject record(long id, String relation, String mainEntity, long mainId, long mainCurrency,
                                        String asstEntity, long asstId, long asstCurrency) {
        // The main side is set on the record header and the other side on its single entry row,
        // whose billentryid follows the id * 10 row ids that pay uses.
        DynamicObject record = bill("ap_settlerecord", id, "settlerelation", relation, "billentity", mainEntity,
                "mainbillid", mainId, "maincurrency", mainCurrency);
        row(record, "entry", "e_billentity", asstEntity, "billid", asstId, "billentryid", asstId * 10,
                "currency", asstCurrency, "settleamt", 100);
        return record;
    }

    private static Result validate(long recId, long payId, int refundAmt) {
        return new RefundAndRenoteValidateService().validate("{\"operate\":\"refund\",\"recId\":" + recId
                + ",\"refundPayInfos\":[{\"targetPk\":" + payId + ",\"entryInfos\":[{\"targetEntryPk\":" + payId * 10
                + ",\"refundAmt\":" + refundAmt + "}]}]}");
    }

    @Test
    public void refundWithinUnsettledPlusPaySettledAmountPasses() {
        // 150 is exactly 50 unsettled plus 100 settled, so the limit includes its bound.
        assertTrue(validate(REC, PAY, 150).isSuccess());
    }

    @Test
    public void eachCheckReportsItsMessage() {
        assertEquals("进行过结算的收款单，不允许进行退款/退票处理。", validate(SETTLED_REC, PAY, 10).getMessage());
        assertEquals("付款单可结算金额额度不足，不允许进行退款/退票处理。", validate(REC, PAY, 151).getMessage());
        // a row reversed by a red copy is no longer settled: only the 50 unsettled may be refunded
        assertEquals("付款单可结算金额额度不足，不允许进行退款/退票处理。", validate(REC, REVERSED_PAY, 60).getMessage());
        assertEquals("付款单存在异币别的应付付款/应收退款结算记录，不允许进行退款/退票处理。", validate(REC, MIXED_PAY, 10).getMessage());
        // the new logic lets a payment settled against a receipt through; the old one stops it
        assertTrue(validate(REC, RECSETTLED_PAY, 10).isSuccess());
        // An ap_stdconfig row with isExecuteNewRefundAndRenote set to false switches to the older
        // check; finally deletes it so that the other cases still see the new logic.
        save(bill("ap_stdconfig", BASE + 30, "key", "isExecuteNewRefundAndRenote", "value", "false"));
        try {
            assertEquals("进行过付款冲收款、收款冲付款、付款红蓝对冲结算的付款单，不允许进行退款/退票处理。", validate(REC, RECSETTLED_PAY, 10).getMessage());
        } finally {
            DeleteServiceHelper.delete("ap_stdconfig", new Object[]{BASE + 30});
        }
    }

    @Test
    public void rowsOfOneEntryAreSummedAgainstItsLimit() {
        // Two rows of 100 on the same entry add up to 200, over its limit of 150, even though each
        // row alone is within it.
        String row = "{\"targetEntryPk\":" + PAY * 10 + ",\"refundAmt\":100}";
        Result result = new RefundAndRenoteValidateService().validate("{\"operate\":\"refund\",\"recId\":" + REC
                + ",\"refundPayInfos\":[{\"targetPk\":" + PAY + ",\"entryInfos\":[" + row + "," + row + "]}]}");
        assertEquals("付款单可结算金额额度不足，不允许进行退款/退票处理。", result.getMessage());
    }
}
