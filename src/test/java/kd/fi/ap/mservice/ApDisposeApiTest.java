/*
 * Seeds one payment whose rows point at a payable, a red receivable and bills of an org that
 * settles by plan rows, then checks ApDisposeApi.disposeLockAmt. Each call takes a JSON array of
 * payments with a refund amount per row. The expected results show the refunded amount leaving the
 * source row's locked field and entering its unlock field, with the source row's sign. They also
 * show that one unresolvable row rolls back the whole call.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.Result;

public class ApDisposeApiTest {

    private static final long BASE = 7400000L;
    /**
     * Ids are BASE plus a small offset. BASE+7 and BASE+9 are taken by the parameter records,
     * which is why PLAN_AR is BASE+8. Entry ids are the bill id times ten, so they never equal a
     * bill id.
     */
    private static final long AP = BASE + 1, AR = BASE + 2, PAY = BASE + 3, PLAN_ORG = BASE + 4, PLAN_AP = BASE + 5, PLAN_PAY = BASE + 6, PLAN_AR = BASE + 8;

    @BeforeEach
    public void seed() {
        DynamicObject ap = bill("ap_finapbill", AP, "org", BASE);
        row(ap, "detailentry", "id", AP * 10, "e_pricetaxtotal", 100, "lockedamt", 60, "unlockamt", 40);
        // a red receivable refunded to the customer
        DynamicObject ar = bill("ar_finarbill", AR, "org", BASE);
        row(ar, "entry", "id", AR * 10, "e_recamount", -50, "e_lockedamt", -50);
        DynamicObject pay = bill("cas_paybill", PAY, "org", BASE);
        row(pay, "entry", "id", PAY * 10 + 1, "e_sourcebillid", AP, "e_sourcebillentryid", AP * 10);
        row(pay, "entry", "id", PAY * 10 + 2, "e_sourcebillid", AR, "e_sourcebillentryid", AR * 10);
        // Points at entry id BASE, which no seeded receivable row has, so a refund on this payment
        // row cannot find its source.
        row(pay, "entry", "id", PAY * 10 + 3, "e_sourcebillid", AR, "e_sourcebillentryid", BASE);
        // A payment of org BASE linked to a receivable of PLAN_ORG, so one payment reaches bills
        // under two different settle parameters.
        row(pay, "entry", "id", PAY * 10 + 4, "e_sourcebillid", PLAN_AR, "e_sourcebillentryid", PLAN_AR * 10);
        // an org that settles payables by plan rows, and a red payable of it
        DynamicObject planAp = bill("ap_finapbill", PLAN_AP, "org", PLAN_ORG);
        row(planAp, "planentity", "id", PLAN_AP * 10, "planpricetax", -100, "planlockedamt", -60);
        DynamicObject planAr = bill("ar_finarbill", PLAN_AR, "org", PLAN_ORG);
        row(planAr, "planentity", "id", PLAN_AR * 10, "planpricetax", -50, "planlockedamt", -50);
        DynamicObject planPay = bill("cas_paybill", PLAN_PAY, "org", PLAN_ORG);
        row(planPay, "entry", "id", PLAN_PAY * 10, "e_sourcebillid", PLAN_AP, "e_sourcebillentryid", PLAN_AP * 10);
        // Only PLAN_ORG gets ap and ar settle parameter records; the asserts expect BASE's bills
        // to keep using their detailentry and entry rows.
        save(ap, ar, pay, planAp, planAr, planPay, bill("bos_parameter", BASE + 7, "formid", "ap", "orgid", PLAN_ORG, "data", "{\"ap_settleparam\":2}"),
                bill("bos_parameter", BASE + 9, "formid", "ar", "orgid", PLAN_ORG, "data", "{\"ar_settleparam\":2}"));
    }

    @Test
    public void refundReleasesLockedAmountsOfPayableAndReceivableRows() {
        Result result = new ApDisposeApi().disposeLockAmt("[{\"id\":" + PAY + ",\"payEntryInfos\":[{\"entryId\":" + (PAY * 10 + 1)
                + ",\"entryRefundAmt\":20},{\"entryId\":" + (PAY * 10 + 2) + ",\"entryRefundAmt\":10}]}]");
        assertTrue(result.isSuccess());
        // A refund of 20 on the payable row gives locked 60 - 20 = 40 and unlocked 40 + 20 = 60.
        assertAmounts("ap_finapbill", AP, "detailentry", "lockedamt", 40, "unlockamt", 60);
        // The red receivable row moves with its own sign: locked -50 + 10 = -40, and unlocked goes
        // from unset to -10.
        assertAmounts("ar_finarbill", AR, "entry", "e_lockedamt", -40, "e_unlockamt", -10);
    }

    @Test
    public void failingRowRollsBackTheWholeWriteBack() {
        Result result = new ApDisposeApi().disposeLockAmt("[{\"id\":" + PAY + ",\"payEntryInfos\":[{\"entryId\":" + (PAY * 10 + 1)
                + ",\"entryRefundAmt\":20},{\"entryId\":" + (PAY * 10 + 3) + ",\"entryRefundAmt\":10}]}]");
        assertFalse(result.isSuccess());
        assertEquals("500", result.getErrorCode());
        // Row 1 comes before the failing row, yet its payable still holds 60 and 40, so nothing
        // from the call is written.
        assertAmounts("ap_finapbill", AP, "detailentry", "lockedamt", 60, "unlockamt", 40);
    }

    @Test
    public void planOrgReleasesPlanRowsWithThePriceTaxSign() {
        assertTrue(new ApDisposeApi().disposeLockAmt("[{\"id\":" + PLAN_PAY + ",\"payEntryInfos\":[{\"entryId\":" + PLAN_PAY * 10
                + ",\"entryRefundAmt\":20}]}]").isSuccess());
        // The plan row's price tax is negative, so the refund of 20 counts as -20: locked -60 + 20
        // = -40, and unlocked 0 - 20 = -20.
        assertAmounts("ap_finapbill", PLAN_AP, "planentity", "planlockedamt", -40, "unplanlockamt", -20);
    }

    @Test
    public void billsOfOrgsWithDifferentSettleParametersEachReleaseTheirOwnRows() {
        Result result = new ApDisposeApi().disposeLockAmt("[{\"id\":" + PAY + ",\"payEntryInfos\":[{\"entryId\":" + (PAY * 10 + 1)
                + ",\"entryRefundAmt\":20},{\"entryId\":" + (PAY * 10 + 2) + ",\"entryRefundAmt\":10},{\"entryId\":" + (PAY * 10 + 4)
                + ",\"entryRefundAmt\":10}]},{\"id\":" + PLAN_PAY + ",\"payEntryInfos\":[{\"entryId\":" + PLAN_PAY * 10 + ",\"entryRefundAmt\":20}]}]");
        assertTrue(result.isSuccess(), result.getMessage());
        assertAmounts("ap_finapbill", AP, "detailentry", "lockedamt", 40, "unlockamt", 60);
        assertAmounts("ap_finapbill", PLAN_AP, "planentity", "planlockedamt", -40, "unplanlockamt", -20);
        assertAmounts("ar_finarbill", AR, "entry", "e_lockedamt", -40, "e_unlockamt", -10);
        // Payment row 4 belongs to a BASE payment, but its receivable belongs to PLAN_ORG, so the
        // plan row moves: locked -50 + 10 = -40, unlocked -10.
        assertAmounts("ar_finarbill", PLAN_AR, "planentity", "planlockedamt", -40, "unplanlockamt", -10);
    }

    private static void assertAmounts(String entity, long id, String entry, String locked, int lockedAmt, String unlock, int unlockAmt) {
        // Reads only the first row of the named entry. That is enough because each seeded bill has
        // one row there.
        DynamicObject row = load(entity, id).getDynamicObjectCollection(entry).get(0);
        assertAmt(lockedAmt, row.getBigDecimal(locked));
        assertAmt(unlockAmt, row.getBigDecimal(unlock));
    }
}
