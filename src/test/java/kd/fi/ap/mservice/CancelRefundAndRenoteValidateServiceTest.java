/*
 * Checks two validations run before a refund is cancelled. validateFinBillIsWriteOff is given
 * payable ids directly, while receivables come through refund records. The seeded botp_link rows
 * tie each financial bill to a downstream bill, and only AP-W and AR-W are reported as written
 * off. validateIsOverPeriod looks at payrecsettle records on a settled bill and refuses when a
 * record's settle date falls in a period that a close record for the same org has closed.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class CancelRefundAndRenoteValidateServiceTest {

    private static final long BASE = 7920000L;
    /**
     * Passed for the id sets a call does not exercise.
     */
    private static final Set<Long> NONE = Collections.emptySet();
    private final CancelRefundAndRenoteValidateService service = new CancelRefundAndRenoteValidateService();

    @BeforeAll
    public static void seed() {
        save(bill("ap_finapbill", BASE + 1, "billno", "AP-W"), bill("ap_finapbill", BASE + 2, "billno", "AP-PREM"),
                bill("ar_finarbill", BASE + 3, "billno", "AR-W"),
                bill("botp_link", BASE + 11, "ruleid", "520819751337865216", "srcentity", "ap_finapbill", "srcbillid", BASE + 1,
                        "tgtentity", "ap_finapbill", "tgtbillid", BASE + 21),
                bill("botp_link", BASE + 12, "ruleid", "1", "srcentity", "ap_finapbill", "srcbillid", BASE + 2,
                        "tgtentity", "ap_finapbill", "tgtbillid", BASE + 22),
                bill("botp_link", BASE + 13, "ruleid", "2", "srcentity", "ar_finarbill", "srcbillid", BASE + 3,
                        "tgtentity", "ar_finarbill", "tgtbillid", BASE + 23));
        // Both records have an entry row on bill BASE + 40. PAY-1's settle date lies inside the
        // period closed by the close record saved below, while PAY-2's lies after it.
        DynamicObject closed = bill("ap_settlerecord", BASE + 30, "org", BASE + 5, "settlerelation", "payrecsettle",
                "settledate", "2026-01-15", "mainbillid", BASE + 31, "mainbillno", "PAY-1");
        row(closed, "entry", "billid", BASE + 40);
        DynamicObject open = bill("ap_settlerecord", BASE + 32, "org", BASE + 5, "settlerelation", "payrecsettle",
                "settledate", "2026-02-10", "mainbillid", BASE + 33, "mainbillno", "PAY-2");
        row(open, "entry", "billid", BASE + 40);
        save(closed, open, bill("ap_closerecord", BASE + 34, "org", BASE + 5, "closedate", "2026-01-31"));
    }

    @Test
    public void writtenOffPayableOrReceivableStopsTheCancel() {
        // AP-PREM alone passes even though it also has a downstream link.
        service.validateFinBillIsWriteOff(new HashSet<>(Collections.singletonList(BASE + 2)), NONE, new DynamicObject[0]);
        // Adding AP-W makes the call fail, and the message names AP-W.
        KDBizException ap = assertThrows(KDBizException.class, () -> service.validateFinBillIsWriteOff(
                new HashSet<>(Arrays.asList(BASE + 1, BASE + 2)), NONE, new DynamicObject[0]));
        assertEquals("付款单上游财务应付单AP-W已冲销，不允许取消退款退票。", ap.getMessage());
        // An unsaved arpaysettle refund record; its finbillid is how the receivable AR-W is
        // reached.
        DynamicObject record = bill("ap_refundrenote_record", BASE + 50, "settlerelation", "arpaysettle", "finbillid", BASE + 3);
        KDBizException ar = assertThrows(KDBizException.class,
                () -> service.validateFinBillIsWriteOff(NONE, NONE, new DynamicObject[]{record}));
        assertEquals("付款单上游财务应收单AR-W已冲销，不允许取消退款退票。", ar.getMessage());
    }

    @Test
    public void settlementInAClosedPeriodStopsTheCancel() {
        // PAY-2 alone passes, while adding PAY-1 fails and the message names PAY-1.
        service.validateIsOverPeriod(Collections.singleton(BASE + 33), BASE + 40);
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.validateIsOverPeriod(new HashSet<>(Arrays.asList(BASE + 31, BASE + 33)), BASE + 40));
        assertEquals("付款单PAY-1与收款单的结算日期所在应付期间已结账，不允许取消退款退票。", e.getMessage());
    }
}
