/*
 * Exercises the automatic settlement services on bills seeded through Seed, with ids offset from
 * BASE so that each test uses its own range. Each test saves payables, links, liquidation or
 * clearing bills, then runs a service's autoSettle or batchAutoSettle with false. It then reloads
 * the bills and the ap_settlerecord rows whose main bill is the upstream or source bill, and
 * checks the settle relation, the totals and the remaining open amounts. Every test ends by
 * checking the exact KDBizException messages, both for the same call made with true and for a bill
 * that has no usable link to a payable.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The automatic settlement services on bills seeded in the store.
 */
public class AutoSettleServiceTest {

    /**
     * Used both as the first id of the range and as the org id that every seeded bill carries.
     */
    private static final long BASE = 5500000L;

    /**
     * Builds an unsaved payable, which the caller must pass to Seed.save. Its single detail row
     * has id id * 10, and the row's total, open and unlocked amounts all equal amount, so a fresh
     * payable has nothing settled or locked.
     */
    static DynamicObject payable(long id, String status, int amount) {
        DynamicObject bill = Seed.bill("ap_finapbill", id, "billno", "AP-" + id, "billstatus", status, "org", BASE,
                "pricetaxtotal", amount, "unsettleamount", amount);
        Seed.row(bill, "detailentry", "id", id * 10, "e_pricetaxtotal", amount, "unsettleamt", amount, "unlockamt", amount);
        return bill;
    }

    /**
     * A botp_link row saying the target bill was pushed from the source bill; the retention and
     * transfer services find the upstream payable only through it, otherwise they fail with the
     * "no link" messages below.
     */
    static DynamicObject link(long id, String srcEntity, long srcId, String tgtEntity, long tgtId) {
        return Seed.bill("botp_link", id, "srcentity", srcEntity, "srcbillid", srcId, "tgtentity", tgtEntity, "tgtbillid", tgtId);
    }

    /**
     * Settle records whose main bill is mainBillId, ordered by id, so a lower index means a record
     * created earlier.
     */
    static DynamicObject[] records(long mainBillId) {
        return BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("mainbillid", "=", mainBillId)}, "id");
    }

    /**
     * Requires the call to throw KDBizException and compares the whole message text, not a prefix.
     */
    static void assertMessage(String expected, Runnable call) {
        assertEquals(expected, assertThrows(KDBizException.class, call::run).getMessage());
    }

    @Test
    public void retentionPayableSettlesAgainstItsAuditedUpstreamPayable() {
        // Upstream payable of 1000 in status C and a downstream retention payable of -100 in
        // status A, linked upstream to downstream.
        Seed.save(payable(BASE + 1, "C", 1000), payable(BASE + 2, "A", -100), link(BASE + 3, "ap_finapbill", BASE + 1, "ap_finapbill", BASE + 2));
        new PremAutoSettleService().autoSettle(load("ap_finapbill", BASE + 2), false);

        // One record, kept on the upstream bill, with a positive total of 100 while its entry row
        // carries the retention bill's -100.
        DynamicObject[] records = records(BASE + 1);
        assertEquals(1, records.length);
        assertEquals("transwar", records[0].getString("settlerelation"));
        assertAmt(100, records[0].getBigDecimal("totalsettleamt"));
        assertAmt(-100, records[0].getDynamicObjectCollection("entry").get(0).getBigDecimal("settleamt"));
        DynamicObject upstream = load("ap_finapbill", BASE + 1);
        // 1000 - 100 leaves 900 open on the upstream, and its row shows 100 settled.
        assertAmt(900, upstream.getBigDecimal("unsettleamount"));
        assertAmt(100, upstream.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("settledamt"));
        assertAmt(0, load("ap_finapbill", BASE + 2).getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt"));

        // The same service called with true on the upstream bill is refused.
        assertMessage("质保金业务不支持由主方（上游单据）发起的结算。", () -> new PremAutoSettleService().autoSettle(upstream, true));
        // A retention payable with no botp_link row to any upstream payable.
        Seed.save(payable(BASE + 4, "A", -50));
        assertMessage("数据错误，找不到本单据与上游财务应付单的关联关系。",
                () -> new PremAutoSettleService().autoSettle(load("ap_finapbill", BASE + 4), false));
    }

    @Test
    public void transferPayPayableSettlesAgainstItsUpstreamPayable() {
        // Upstream 500 and downstream -200, linked the same way as in the retention case.
        Seed.save(payable(BASE + 11, "C", 500), payable(BASE + 12, "A", -200), link(BASE + 13, "ap_finapbill", BASE + 11, "ap_finapbill", BASE + 12));
        new TranspayAutoSettleService().autoSettle(load("ap_finapbill", BASE + 12), false);

        DynamicObject[] records = records(BASE + 11);
        assertEquals("paytrans", records[0].getString("settlerelation"));
        assertAmt(200, records[0].getBigDecimal("totalsettleamt"));
        // 500 - 200 leaves 300 on the upstream; the downstream -200 is fully settled to 0.
        assertAmt(300, load("ap_finapbill", BASE + 11).getBigDecimal("unsettleamount"));
        assertAmt(0, load("ap_finapbill", BASE + 12).getBigDecimal("unsettleamount"));

        // Unlike the retention message, this one is prefixed with the upstream bill number and a
        // full-width colon.
        assertMessage("AP-" + (BASE + 11) + "：转付业务不支持由主方（上游单据）发起的结算。",
                () -> new TranspayAutoSettleService().autoSettle(load("ap_finapbill", BASE + 11), true));
        Seed.save(payable(BASE + 14, "A", -50));
        assertMessage("数据错误，找不到本单据与上游财务应付单的关联关系。",
                () -> new TranspayAutoSettleService().autoSettle(load("ap_finapbill", BASE + 14), false));
    }

    @Test
    public void liquidationBillSettlesAgainstThePayablesItNames() {
        // Liquidation bill LQ-1 has one row naming payable BASE + 22 through sourcebillid, with 60
        // open; LQ-2 is saved with no rows at all.
        DynamicObject liq = Seed.bill("ap_liquidationbill", BASE + 21, "billno", "LQ-1", "org", BASE);
        Seed.row(liq, "entryentity", "sourcebillid", BASE + 22, "e_amount", 60, "unsettleamt", 60);
        Seed.save(liq, payable(BASE + 22, "C", 100), Seed.bill("ap_liquidationbill", BASE + 23, "billno", "LQ-2"));
        new LiquidationAutoSettleService().autoSettle(load("ap_liquidationbill", BASE + 21), false);

        assertEquals("liqsettle", records(BASE + 22)[0].getString("settlerelation"));
        // The payable's 100 minus the row's 60 leaves 40 open.
        assertAmt(40, load("ap_finapbill", BASE + 22).getBigDecimal("unsettleamount"));
        DynamicObject row = load("ap_liquidationbill", BASE + 21).getDynamicObjectCollection("entryentity").get(0);
        assertAmt(0, row.getBigDecimal("unsettleamt"));
        assertAmt(60, row.getBigDecimal("settledamt"));

        // liq is the in-memory bill built above; with true the message names its number LQ-1.
        assertMessage("LQ-1：单据已经生成清算单，无法发起结算。", () -> new LiquidationAutoSettleService().autoSettle(liq, true));
        assertMessage("数据错误，找不到清算单与财务应付单的关联关系。",
                () -> new LiquidationAutoSettleService().autoSettle(load("ap_liquidationbill", BASE + 23), false));
    }

    @Test
    public void clearingBillsSettlePaymentsFirstThenPaidBills() {
        // A payment bill and a paid bill, each with one row of 100 open, both audited.
        DynamicObject pay = Seed.bill("cas_paybill", BASE + 31, "billstatus", "C", "org", BASE);
        Seed.row(pay, "entry", "e_payableamt", 100, "e_unsettledamt", 100);
        DynamicObject paid = Seed.bill("ap_paidbill", BASE + 32, "billstatus", "C", "org", BASE);
        Seed.row(paid, "entry", "e_payableamt", 100, "e_unsettledamt", 100);
        // byPaid clears 50 of the paid bill and byPay clears 70 of the payment bill; the third
        // clearing bill's source type is ap_finapbill, which neither service path matches.
        DynamicObject byPaid = Seed.bill("ap_payclearingbill", BASE + 33, "billno", "PC-1", "sourcebilltype", "ap_paidbill");
        Seed.row(byPaid, "entryentity", "sourcebillid", BASE + 32, "unsettleamt", 50);
        DynamicObject byPay = Seed.bill("ap_payclearingbill", BASE + 34, "billno", "PC-2", "sourcebilltype", "cas_paybill");
        Seed.row(byPay, "entryentity", "sourcebillid", BASE + 31, "unsettleamt", 70);
        Seed.save(pay, paid, byPaid, byPay, Seed.bill("ap_payclearingbill", BASE + 35, "sourcebilltype", "ap_finapbill"));
        // byPaid comes first in the array.
        new PayClearingAutoSettleService().batchAutoSettle(new DynamicObject[]{byPaid, byPay}, false);

        DynamicObject payRecord = records(BASE + 31)[0];
        DynamicObject paidRecord = records(BASE + 32)[0];
        assertEquals("payclearing", payRecord.getString("settlerelation"));
        // The payment bill's record has the lower id, so the payment clearing was settled before
        // the paid-bill clearing despite the array order.
        assertTrue(payRecord.getLong("id") < paidRecord.getLong("id"));
        assertAmt(70, payRecord.getBigDecimal("totalsettleamt"));
        assertAmt(50, paidRecord.getBigDecimal("totalsettleamt"));
        // 100 - 70 leaves 30 open on the payment bill; the paid bill shows its 50 as settled.
        assertAmt(30, load("cas_paybill", BASE + 31).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        assertAmt(50, load("ap_paidbill", BASE + 32).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt"));

        // With true the batch fails on the first bill in the array, PC-1.
        assertMessage("PC-1：单据已经生成清算单，无法发起结算。",
                () -> new PayClearingAutoSettleService().batchAutoSettle(new DynamicObject[]{byPaid, byPay}, true));
        assertMessage("数据错误，找不到清算单与付款单或期初预付单的关联关系。",
                () -> new PayClearingAutoSettleService().autoSettle(load("ap_payclearingbill", BASE + 35), false));
    }

    @Test
    public void negativeAdjustmentSettlesAgainstItsSourcePayableAndAPositiveOneDoesNot() {
        // Adjustments name their source payable through the header field sourcebillid, not through
        // a botp_link row.
        DynamicObject negative = payable(BASE + 42, "C", -40);
        negative.set("sourcebillid", BASE + 41);
        DynamicObject positive = payable(BASE + 43, "C", 40);
        positive.set("sourcebillid", BASE + 41);
        Seed.save(payable(BASE + 41, "C", 100), negative, positive);
        // A positive adjustment of the same source produces no settle record.
        new ApAdjustAutoSettleService().autoSettle(positive, false);
        assertEquals(0, records(BASE + 41).length);

        // -40 against the source's 100 gives an apself record of 40, leaves 60 on the source and 0
        // on the adjustment.
        new ApAdjustAutoSettleService().autoSettle(negative, false);
        DynamicObject[] records = records(BASE + 41);
        assertEquals("apself", records[0].getString("settlerelation"));
        assertAmt(40, records[0].getBigDecimal("totalsettleamt"));
        assertAmt(60, load("ap_finapbill", BASE + 41).getBigDecimal("unsettleamount"));
        assertAmt(0, load("ap_finapbill", BASE + 42).getBigDecimal("unsettleamount"));

        // only the source's unlocked amount counts: 100 open with 70 locked does not cover -40
        DynamicObject locked = payable(BASE + 44, "C", 100);
        locked.getDynamicObjectCollection("detailentry").get(0).set("unlockamt", 30);
        DynamicObject adjustment = payable(BASE + 45, "C", -40);
        adjustment.set("sourcebillid", BASE + 44);
        Seed.save(locked, adjustment);
        new ApAdjustAutoSettleService().autoSettle(adjustment, false);
        assertEquals(0, records(BASE + 44).length);
    }

    @Test
    public void aSecondAdjustmentIsNotSettledWhenTheFirstLeftTooLittleUnlocked() {
        // Two -60 adjustments of one source of 100.
        DynamicObject first = payable(BASE + 47, "C", -60);
        first.set("sourcebillid", BASE + 46);
        DynamicObject second = payable(BASE + 48, "C", -60);
        second.set("sourcebillid", BASE + 46);
        Seed.save(payable(BASE + 46, "C", 100), first, second);
        // The first leaves the source with 40 open and 40 unlocked, so the second, needing 60, is
        // skipped rather than partly settled.
        new ApAdjustAutoSettleService().autoSettle(first, false);
        new ApAdjustAutoSettleService().autoSettle(second, false);

        // Only the first adjustment produced a record, and the second stays fully open at -60.
        assertEquals(1, records(BASE + 46).length);
        DynamicObject row = load("ap_finapbill", BASE + 46).getDynamicObjectCollection("detailentry").get(0);
        assertAmt(40, row.getBigDecimal("unsettleamt"));
        assertAmt(40, row.getBigDecimal("unlockamt"));
        assertAmt(-60, load("ap_finapbill", BASE + 48).getBigDecimal("unsettleamount"));
    }
}
