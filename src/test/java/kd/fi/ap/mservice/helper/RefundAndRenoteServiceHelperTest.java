/*
 * Checks that one JSON refund request is converted into refund entries for confirming and for
 * cancelling. Of entries 51, 52 and 53, only 51, with refund amount 30, is kept, because 52 has
 * amount 0 and 53 has no amount.
 */
package kd.fi.ap.mservice.helper;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.ap.vo.PayRefundEntryInfo;

public class RefundAndRenoteServiceHelperTest {

    @Test
    public void zeroOrMissingAmountsAreDroppedAndCancelNegatesTheRest() {
        String json = "{\"operate\":\"refund\",\"recId\":9,\"refundPayInfos\":[{\"targetPk\":5,\"entryInfos\":["
                + "{\"targetEntryPk\":51,\"refundAmt\":30},{\"targetEntryPk\":52,\"refundAmt\":0},{\"targetEntryPk\":53}]}]}";
        List<PayRefundEntryInfo> confirm = RefundAndRenoteServiceHelper.confirmConvertParam(json).getPayInfos();
        assertEquals(1, confirm.size());
        assertEquals(Long.valueOf(51), confirm.get(0).getEntryId());
        assertAmt(30, confirm.get(0).getEntryRefundAmt());
        // Cancelling the same request keeps the same single entry and negates its amount, so 30
        // becomes -30.
        List<PayRefundEntryInfo> cancel = RefundAndRenoteServiceHelper.cancelConvertParam(json).getPayInfos();
        assertEquals(1, cancel.size());
        assertAmt(-30, cancel.get(0).getEntryRefundAmt());
    }
}
