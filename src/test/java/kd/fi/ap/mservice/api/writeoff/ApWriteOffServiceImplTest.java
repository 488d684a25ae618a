/*
 * Writes off finance payables with ApWriteOffServiceImpl, which saves a negated copy linked to the
 * original. It also checks the cases that are refused: a bill already written off, a write-off
 * copy, an unaudited bill and an entry-level request. payable seeds a bill that is partly settled,
 * and params wraps a bare bill id.
 */
package kd.fi.ap.mservice.api.writeoff;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.ap.mservice.Seed;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.BOTPHelper;

public class ApWriteOffServiceImplTest {

    private static final long BASE = 8200000L;

    /**
     * Total 226, with 100 already settled, so 126 is open on the header, the detail row and the
     * plan row alike.
     */
    private static void payable(long id, String status) {
        DynamicObject bill = Seed.bill("ap_finapbill", id, "billno", "AP-" + id, "billstatus", status, "org", BASE,
                "exchangerate", 1, "pricetaxtotal", 226, "unsettleamount", 126, "unsettlelocalamount", 126);
        Seed.row(bill, "detailentry", "quantity", 2, "e_unitprice", 100, "e_taxrate", 13, "e_amount", 200, "e_pricetaxtotal", 226,
                "unsettleamt", 126, "unsettlelocalamt", 126, "settledamt", 100);
        Seed.row(bill, "planentity", "planpricetax", 226, "unplansettleamt", 126, "plansettledamt", 100);
        Seed.save(bill);
    }

    private static List<AssignBillPushParam> params(long billId) {
        AssignBillPushParam param = new AssignBillPushParam();
        param.setSourBillId(billId);
        return Collections.singletonList(param);
    }

    @Test
    public void auditedPayableIsWrittenOffByALinkedNegatedCopy() {
        payable(BASE + 1, "C");
        // The rule name passed here does not stop the write-off from producing the negated copy
        // checked below.
        List<Object> ids = new ApWriteOffServiceImpl().assignBillPush("ap_finapbill", params(BASE + 1), "other-rule");

        DynamicObject red = load("ap_finapbill", ids.get(0));
        DynamicObject row = red.getDynamicObjectCollection("detailentry").get(0);
        // The copy negates the full original amounts (-226), not the 126 still open, and resets
        // the settled amount to 0.
        assertAmt(-2, row.getBigDecimal("quantity"));
        assertAmt(-226, row.getBigDecimal("e_pricetaxtotal"));
        assertAmt(-226, row.getBigDecimal("unsettleamt"));
        assertAmt(-226, row.getBigDecimal("unsettlelocalamt"));
        assertAmt(0, row.getBigDecimal("settledamt"));
        assertAmt(-226, red.getBigDecimal("unsettleamount"));
        assertAmt(-226, red.getBigDecimal("unsettlelocalamount"));
        assertAmt(-226, red.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplansettleamt"));
        // The copy is saved in status "A", not in the audited status "C" of its source.
        assertEquals("A", red.getString("billstatus"));
        // The copy's source bills list holds only the original payable.
        assertEquals(Collections.singleton(BASE + 1), BOTPHelper.findSourceBills("ap_finapbill", new Long[]{(Long) ids.get(0)}).get("ap_finapbill"));
    }

    @Test
    public void writtenOffUnauditedOrEntryLevelWriteOffIsRefusedNamingTheBill() {
        payable(BASE + 2, "C");
        ApWriteOffServiceImpl service = new ApWriteOffServiceImpl();
        // The first write-off succeeds. A second one on the same bill fails with a message that
        // names the bill number AP-8200002.
        Long red = (Long) service.assignBillPush("ap_finapbill", params(BASE + 2)).get(0);
        KDBizException again = assertThrows(KDBizException.class, () -> service.assignBillPush("ap_finapbill", params(BASE + 2)));
        assertEquals("应付单AP-8200002已冲销，不能再次冲销。", again.getMessage());
        DynamicObject redBill = load("ap_finapbill", red);
        // The copy is audited first, so the refusal that follows cannot come from it being
        // unaudited.
        redBill.set("billstatus", "C");
        Seed.save(redBill);
        assertThrows(KDBizException.class, () -> service.assignBillPush("ap_finapbill", params(red)));

        // Status "B" is not audited, so the write-off is refused with the bill number in the
        // message.
        payable(BASE + 3, "B");
        KDBizException unaudited = assertThrows(KDBizException.class, () -> service.assignBillPush("ap_finapbill", params(BASE + 3)));
        assertEquals("应付单AP-8200003未审核，不能冲销。", unaudited.getMessage());

        // Entry-level write-off is refused for this bill, and its message names no bill.
        KDBizException entry = assertThrows(KDBizException.class, () -> service.assignBillEntryPush("ap_finapbill", "detailentry", params(BASE + 3)));
        assertEquals("应付单冲销不支持指定源单分录冲销。", entry.getMessage());
    }
}
