/*
 * Checks the manual settle services returned by SettleServiceFactory.getManualService. bill saves
 * a bill with open, unlocked rows. pick builds the picked main or assistant rows that manualSettle
 * takes. The test then reads back each bill's settle records through AutoSettleServiceTest.records
 * and the open amount of each row. SettleTemplateTest.row supplies each entity's entry name and
 * open-amount field.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.AutoSettleServiceTest.records;
import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.SettleTemplateTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * Manual AP-vs-AR settlement and the manual settle services of SettleServiceFactory.getManualService.
 */
public class ManualSettleServiceTest {

    /**
     * Shared by every test, so each bill gets a new id and its rows get ids id * 10 + i.
     */
    private static final AtomicLong IDS = new AtomicLong(7900000L);

    /** A saved bill with a row of each amount, open and unlocked; row i has id bill id * 10 + i. */
    private static DynamicObject bill(String entity, int... amounts) {
        long id = IDS.incrementAndGet();
        DynamicObject bill = Seed.bill(entity, id, "billno", entity + id, "org", 7900000L);
        String[] entryAndOpen = row(entity);
        // Payables and receivables have their own unlocked field; for other entities the open
        // field is passed again with the same value.
        String unlock = "ap_finapbill".equals(entity) ? "unlockamt" : "ar_finarbill".equals(entity) ? "e_unlockamt" : entryAndOpen[1];
        for (int i = 0; i < amounts.length; i++) {
            Seed.row(bill, entryAndOpen[0], "id", id * 10 + i, entryAndOpen[1], amounts[i], unlock, amounts[i]);
        }
        Seed.save(bill);
        return bill;
    }

    /** A row the user picked: bill, row and amount (assistant rows carry the asst_ names). */
    private static DynamicObject pick(boolean asst, DynamicObject bill, int row, int amount) {
        String prefix = asst ? "asst_" : "";
        // A free-standing object of an ad hoc type. Main picks use id, entryid, exchangerate and
        // curSettleAmt, while assistant picks use the asst_ names, with asst_cursettleamt in lower
        // case.
        DynamicObject pick = new DynamicObject(new DynamicObjectType("row", null, null, true));
        pick.set(prefix + "id", bill.getLong("id"));
        pick.set(prefix + "entryid", bill.getLong("id") * 10 + row);
        pick.set(prefix + "exchangerate", BigDecimal.ONE);
        pick.set(asst ? "asst_cursettleamt" : "curSettleAmt", new BigDecimal(amount));
        return pick;
    }

    private static void settle(String key, DynamicObject[] mains, DynamicObject[] assts, ManualSettleParam param) {
        // Set on every param just before the call.
        param.setSettleEntryParam(1);
        SettleServiceFactory.getManualService(key).manualSettle(mains, assts, param);
    }

    /**
     * Reloads the bill and checks only the first expected.length rows, in row order.
     */
    private static void assertOpen(DynamicObject bill, int... expected) {
        String entity = bill.getDynamicObjectType().getName();
        DynamicObjectCollection rows = load(entity, bill.getLong("id")).getDynamicObjectCollection(row(entity)[0]);
        for (int i = 0; i < expected.length; i++) {
            assertAmt(expected[i], rows.get(i).getBigDecimal(row(entity)[1]));
        }
    }

    /**
     * One "relation total;" entry per record whose main bill is this bill, in record-id order.
     */
    private static String relations(DynamicObject bill) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject record : records(bill.getLong("id"))) {
            s.append(record.getString("settlerelation")).append(' ').append(record.getBigDecimal("totalsettleamt").intValue()).append(';');
        }
        return s.toString();
    }

    @ParameterizedTest
    @CsvSource({"aparsettle,ap_finapbill,ar_finarbill,1", "appaysettle,ap_finapbill,cas_paybill,1",
            "payrecsettle,cas_paybill,cas_recbill,1", "aprecsettle,ap_finapbill,ar_finarbill,1",
            "apself,ap_finapbill,ap_finapbill,-1", "payself,cas_paybill,cas_paybill,-1"})
    public void eachManualServiceSettlesThePickedRowsCappedAtTheirOpenAmount(String key, String mainEntity, String asstEntity, int sign) {
        // Picks 150 of main row 0 against 120 × sign of assistant row 0. Only 100 is settled, the
        // open amount of main row 0. That leaves main rows 0 and 100, and assistant rows 150 - 100
        // = 50 and 50; sign -1 makes the self cases settle blue against red.
        DynamicObject main = bill(mainEntity, 100, 100);
        DynamicObject asst = bill(asstEntity, 150 * sign, 50 * sign);
        settle(key, new DynamicObject[]{pick(false, main, 0, 150)}, new DynamicObject[]{pick(true, asst, 0, 120 * sign)}, new ManualSettleParam());

        assertEquals(key + " 100;", relations(main));
        assertOpen(main, 0, 100);
        assertOpen(asst, 50 * sign, 50 * sign);
    }

    @ParameterizedTest
    @CsvSource({"aparsettle,ar_finarbill", "appaysettle,cas_paybill"})
    public void wholeBillSpreadsTheAmountOverTheRowsInOrderByWhatIsLeftOfThem(String key, String asstEntity) {
        DynamicObject ap = bill("ap_finapbill", 100, 100);
        DynamicObject asst = bill(asstEntity, 200);
        // A first settle of 30 leaves the payable rows at 70 and 100, and the assistant at 170.
        settle(key, new DynamicObject[]{pick(false, ap, 0, 30)}, new DynamicObject[]{pick(true, asst, 0, 30)}, new ManualSettleParam());
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        // With total, the 150 goes over the rows in order: 70 clears row 0, then 80 of row 1
        // leaves 20. The assistant is left at 170 - 150 = 20.
        settle(key, new DynamicObject[]{pick(false, ap, 0, 150)}, new DynamicObject[]{pick(true, asst, 0, 150)}, param);

        assertOpen(ap, 0, 20);
        assertOpen(asst, 20);
    }

    @Test
    public void singleSettleSettlesRedAgainstBlueWithinEachSideOnly() {
        DynamicObject apBlue = bill("ap_finapbill", 100);
        DynamicObject apRed = bill("ap_finapbill", -30);
        DynamicObject arBlue = bill("ar_finarbill", 100);
        DynamicObject arRed = bill("ar_finarbill", -40);
        ManualSettleParam param = new ManualSettleParam();
        param.setSingleSettle(true);
        // apBlue settles 30 against apRed and arBlue settles 40 against arRed, with no record
        // across the two sides, leaving arBlue 60.
        settle("aparsettle", new DynamicObject[]{pick(false, apBlue, 0, 100), pick(false, apRed, 0, -30)},
                new DynamicObject[]{pick(true, arBlue, 0, 100), pick(true, arRed, 0, -40)}, param);

        assertEquals("apself 30;", relations(apBlue));
        assertEquals("arself 40;", relations(arBlue));
        assertOpen(apRed, 0);
        assertOpen(arBlue, 60);
    }

    @Test
    public void singleSettleWithPayablesOnlySettlesThemAgainstEachOther() {
        DynamicObject apBlue = bill("ap_finapbill", 100);
        DynamicObject apRed = bill("ap_finapbill", -30);
        ManualSettleParam param = new ManualSettleParam();
        param.setSingleSettle(true);
        settle("aparsettle", new DynamicObject[]{pick(false, apBlue, 0, 100), pick(false, apRed, 0, -30)}, new DynamicObject[0], param);

        assertEquals("apself 30;", relations(apBlue));
        assertOpen(apRed, 0);
    }

    @Test
    public void settleSelfFirstThenSettlesTheReloadedPayablesAgainstReceivables() {
        DynamicObject apBlue = bill("ap_finapbill", 100);
        DynamicObject apRed = bill("ap_finapbill", -30);
        DynamicObject ar = bill("ar_finarbill", 80);
        ManualSettleParam param = new ManualSettleParam();
        // The 30 apself settlement runs first. The reloaded payable then has 70 left, which
        // settles against the receivable's 80, leaving 10.
        param.setSettleSelfFirst(true);
        settle("aparsettle", new DynamicObject[]{pick(false, apBlue, 0, 100), pick(false, apRed, 0, -30)},
                new DynamicObject[]{pick(true, ar, 0, 80)}, param);

        assertEquals("apself 30;aparsettle 70;", relations(apBlue));
        assertOpen(apBlue, 0);
        assertOpen(ar, 10);
    }
}
