package kd.fi.ap.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;

public class RefundAndRenoteServiceHelperTest {

    private static final String JSON = "{\"operate\":\"refund\",\"recId\":9,\"refundPayInfos\":[{\"targetPk\":5,\"entryInfos\":["
            + "{\"targetEntryPk\":51,\"refundAmt\":30},{\"targetEntryPk\":52,\"refundAmt\":0},{\"targetEntryPk\":53}]}]}";

    @Test
    public void confirmDropsZeroAmounts() {
        RefundAndRenoteParam param = RefundAndRenoteServiceHelper.confirmConvertParam(JSON);
        assertEquals("refund", param.getOperateKey());
        assertEquals(Long.valueOf(9), param.getRecId());
        assertEquals(1, param.getPayInfos().size());
        PayRefundEntryInfo info = param.getPayInfos().get(0);
        assertEquals(Long.valueOf(5), info.getPayId());
        assertEquals(Long.valueOf(51), info.getEntryId());
        assertEquals(0, new BigDecimal(30).compareTo(info.getEntryRefundAmt()));
    }

    @Test
    public void cancelNegatesAmounts() {
        CancelRefundAndRenoteParam param = RefundAndRenoteServiceHelper.cancelConvertParam(JSON);
        assertEquals(1, param.getPayInfos().size());
        assertEquals(0, new BigDecimal(-30).compareTo(param.getPayInfos().get(0).getEntryRefundAmt()));
    }
}
