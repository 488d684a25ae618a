/*
 * Tests the payO2OService syncBill call. It takes a batch of maps, each naming an apply bill row,
 * an operation and an amount, and writes paid, locked and refund state back to the apply bill and
 * its purchase order. Each case seeds its own bills at its own offset from BASE, so cases share no
 * bills. Two operation plug-ins record in RAN which operation ran on each bill, showing which
 * bound operation a closed apply bill goes through for each callback.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.load;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ApplyOnlinePayServiceTest {

    private static final long BASE = 7810000L;

    /** An apply bill (approved 1000) with one row on purchase order BASE+id+5, and that order. */
    private static void seedApply(long id) {
        // A case uses ids BASE + id through BASE + id + 6, so offsets ten apart never overlap.
        DynamicObject order = bill("pm_purorderbill", BASE + id + 5, "billno", "PO-" + id);
        row(order, "billentry", "id", BASE + id + 6, "amountandtax", 1000);
        DynamicObject apply = bill("ap_payapply", BASE + id, "billno", "APPLY-" + id, "aprseleamount", 1000);
        // An open row (status A) whose core bill is the order row, so payments on it also move the
        // order's paid amounts.
        row(apply, "entry", "id", BASE + id + 1, "e_asstacttype", "bd_supplier", "e_closestatus", "A",
                "e_corebilltype", "pm_purorderbill", "e_corebillid", BASE + id + 5, "e_corebillentryid", BASE + id + 6);
        save(order, apply);
    }

    /** The bills each bound operation ran on (registry/test-operations.json binds valid and savewb of ap_payapply). */
    private static final Map<Long, String> RAN = new HashMap<>();

    /**
     * Records the runtime simple class name, so a Valid instance records Valid even though the
     * method is inherited from SaveWb.
     */
    public static class SaveWb extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                RAN.put(bill.getLong("id"), getClass().getSimpleName());
            }
        }
    }

    public static class Valid extends SaveWb {
    }

    private static Map<String, Object> param(long id, String operate, String amountKey, int amount) {
        Map<String, Object> param = new HashMap<>();
        param.put("sourcepk", BASE + id);
        param.put("sourceentrypk", BASE + id + 1);
        param.put("operate", operate);
        param.put("issuccess", Boolean.TRUE);
        // The key gives the amount its meaning: these tests use payableamt with pay and cancelPay,
        // and refundamt with renote and cancelRenote.
        param.put(amountKey, new BigDecimal(amount));
        return param;
    }

    @SafeVarargs
    private static void sync(Map<String, Object>... params) {
        // All the maps go in one list, so one call handles them as a single batch.
        DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", Arrays.asList(params));
    }

    private static void sync(long id, String operate, String amountKey, int amount) {
        sync(param(id, operate, amountKey, amount));
    }

    private static void assertApply(long id, String paystatus, int paid, int locked, boolean isrefund) {
        DynamicObject apply = load("ap_payapply", BASE + id);
        DynamicObject entry = apply.getDynamicObjectCollection("entry").get(0);
        assertEquals(paystatus, apply.getString("paystatus"));
        assertAmt(paid, entry.getBigDecimal("e_paidamt"));
        assertAmt(locked, entry.getBigDecimal("lockedamt"));
        assertEquals(isrefund, entry.getBoolean("isrefund"));
    }

    @Test
    public void payAndCancelPayMovePaidAmountStatusAndOrderPrepaid() {
        seedApply(0);
        sync(0, "pay", "payableamt", 300);
        assertApply(0, "inpayment", 300, 0, false);
        DynamicObject order = load("pm_purorderbill", BASE + 5);
        assertAmt(300, order.getBigDecimal("paidallamount"));
        assertAmt(300, order.getDynamicObjectCollection("billentry").get(0).getBigDecimal("paidamount"));
        sync(0, "pay", "payableamt", 700);
        // 300 + 700 reaches the approved 1000, so the status becomes alreadypay.
        assertApply(0, "alreadypay", 1000, 0, false);
        sync(0, "cancelPay", "payableamt", 1000);
        assertApply(0, "unpaid", 0, 0, false);
        order = load("pm_purorderbill", BASE + 5);
        // Compares signum so the check holds whatever scale the stored zero has.
        assertEquals(0, order.getBigDecimal("paidallamount").signum());
    }

    @Test
    public void refundLowersPaidAndLockedAndCancelRestoresThem() {
        seedApply(10);
        sync(10, "pay", "payableamt", 1000);
        sync(10, "renote", "refundamt", 400);
        // A refund of 400 out of 1000 paid gives paid 600, locked -400 and the refund flag set.
        // cancelRenote, sent with -400, restores all three.
        assertApply(10, "inpayment", 600, -400, true);
        sync(10, "cancelRenote", "refundamt", -400);
        assertApply(10, "alreadypay", 1000, 0, false);
    }

    @Test
    public void paymentAndRefundOfOneEntryInOneBatchKeepTheirOwnEffects() {
        seedApply(20);
        sync(param(20, "pay", "payableamt", 300), param(20, "renote", "refundamt", 100));
        // In one batch the apply row shows paid 300 - 100 = 200 and locked -100, while the order's
        // paid total stays at the 300 paid.
        assertApply(20, "inpayment", 200, -100, true);
        assertAmt(300, load("pm_purorderbill", BASE + 25).getBigDecimal("paidallamount"));
    }

    @Test
    public void eachClosedBillRunsTheWriteBackOfItsOwnCallbacks() {
        seedApply(30);
        seedApply(40);
        for (long id : new long[]{30, 40}) {
            DynamicObject apply = load("ap_payapply", BASE + id);
            // Status B closes both rows, so their write-back runs through a bound operation that
            // the plug-ins record.
            apply.getDynamicObjectCollection("entry").get(0).set("e_closestatus", "B");
            save(apply);
        }
        sync(param(30, "cancelRenote", "refundamt", -400), param(40, "pay", "payableamt", 200));
        assertEquals("Valid", RAN.get(BASE + 30));
        assertEquals("SaveWb", RAN.get(BASE + 40));
    }
}
