/*
 * Checks CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver, which decides
 * whether cancelling a refund would push a purchase order's paid total past its order amount. seed
 * builds, once for all tests, two orders of 1000, each with a closed payment-apply row already
 * paid 800 and a payment pushed from that row. validate sends refund amounts on that payment, and
 * the resulting 800 + refund is checked against 1000, or against 1000 plus the supplier tolerance.
 * The check only applies while the arap_execcontrol row SZJK-PRE-0079 is saved and enabled.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;

public class CancelRefundAndRenoteApplyCoreBillAmtValidateTest {

    private static final long BASE = 7910000L;
    /**
     * Common prefix of the over-pay messages; %d takes the order offset, giving the apply number
     * APPLY-0 or APPLY-20.
     */
    private static final String ORDER_TOTAL_MSG = "付款单上游付款申请单单据编号APPLY-%d：按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和";

    /** Supplier 3 (no tolerance) has a master id other than its id; supplier 4 allows 10 % over. */
    @BeforeAll
    public static void seed() {
        save(bill("bd_currency", BASE + 1, "amtprecision", 2), bill("bos_org", BASE + 2),
                bill("bd_supplier", BASE + 3, "masterid", BASE + 9),
                bill("bd_supplier", BASE + 4, "masterid", BASE + 4, "paytolerance", 10));
        // Order 0 belongs to supplier 3 and forbids over-pay; order 20 belongs to supplier 4 and
        // allows it.
        seedOrder(0, BASE + 3, false);
        seedOrder(20, BASE + 4, true);
    }

    /** Order PO-id (1000) of the supplier, a closed apply row on it paid 800, and the payment pushed from that row. */
    private static void seedOrder(long id, long supplier, boolean allowOverPay) {
        // Ids within an order's block: apply BASE + id, apply row + 1, order + 5, payment + 7,
        // payment row + 8.
        DynamicObject order = bill("pm_purorderbill", BASE + id + 5, "billno", "PO-" + id, "invoicesupplier", supplier,
                "settlecurrency", BASE + 1, "isallowoverpay", allowOverPay, "totalallamount", 1000);
        row(order, "billentry", "settleorg", BASE + 2, "amountandtax", 1000);
        DynamicObject apply = bill("ap_payapply", BASE + id, "billno", "APPLY-" + id, "billstatus", "C",
                "settleorg", BASE + 2, "paycurrency", BASE + 1, "settlecurrency", BASE + 1);
        // The apply row is closed (B), has 1000 approved and 800 paid, and points at the order by
        // type, id and number.
        row(apply, "entry", "id", BASE + id + 1, "e_asstact", supplier, "e_closestatus", "B", "e_corebilltype", "pm_purorderbill",
                "e_corebillid", BASE + id + 5, "e_corebillno", "PO-" + id, "e_paidamt", 800,
                "e_approvedseleamt", 1000);
        // The payment row points back at the apply bill and its row, which is how the validation
        // reaches the order.
        DynamicObject pay = bill("cas_paybill", BASE + id + 7, "sourcebilltype", "ap_payapply");
        row(pay, "entry", "id", BASE + id + 8, "e_sourcebillid", BASE + id, "e_sourcebillentryid", BASE + id + 1);
        save(order, apply, pay);
    }

    /**
     * Saved under id BASE, so calling it again simply re-saves the same row, and deleting id BASE
     * turns the control off.
     */
    private static void controlOn() {
        save(bill("arap_execcontrol", BASE, "number", "SZJK-PRE-0079", "enable", true));
    }

    /** The cancel of a refund of each amount (one row each) on the payment of order id. */
    private static void validate(long id, int... amounts) {
        // Each amount becomes its own refund row on the same payment row, so the amounts are
        // summed.
        List<PayRefundEntryInfo> infos = new ArrayList<>();
        for (int amount : amounts) {
            PayRefundEntryInfo info = new PayRefundEntryInfo();
            info.setPayId(BASE + id + 7);
            info.setEntryId(BASE + id + 8);
            info.setEntryRefundAmt(new BigDecimal(amount));
            infos.add(info);
        }
        CancelRefundAndRenoteParam param = new CancelRefundAndRenoteParam();
        param.setPayInfos(infos);
        new CancelRefundAndRenoteValidateService().validateUpApplyBillOrFinBillIsOver(param);
    }

    @Test
    public void overPayIsStoppedOnlyWhileTheControlIsOn() {
        // The control row outlives each test, so it is removed first, whatever ran before.
        DeleteServiceHelper.delete("arap_execcontrol", new Object[]{BASE});
        // 800 + 300 = 1100 exceeds 1000, but passes while the control is off.
        validate(0, 300);
        controlOn();
        // 800 + 200 = 1000 is allowed, while 800 + 300 = 1100 is refused.
        validate(0, 200);
        String msg = assertThrows(KDBizException.class, () -> validate(0, 300)).getMessage();
        assertTrue(msg.startsWith(String.format(ORDER_TOTAL_MSG, 0) + "，超过采购订单明细行相同结算组织价税合计汇总值"), msg);
        assertTrue(msg.endsWith("PO-0"), msg);
    }

    @Test
    public void overPastTheSupplierToleranceGivesItsMessage() {
        controlOn();
        // The 10 % tolerance on 1000 allows up to 1100, so 300 passes and 301 (1101) fails with
        // the tolerance wording.
        validate(20, 300);
        String msg = assertThrows(KDBizException.class, () -> validate(20, 301)).getMessage();
        assertTrue(msg.startsWith(String.format(ORDER_TOTAL_MSG, 20) + "与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围"), msg);
    }

    @Test
    public void rowsOfOnePaymentEntryAreSummed() {
        controlOn();
        // 100 + 100 brings the total to exactly 1000, while 150 + 150 brings it to 1100.
        validate(0, 100, 100);
        assertThrows(KDBizException.class, () -> validate(0, 150, 150));
    }
}
