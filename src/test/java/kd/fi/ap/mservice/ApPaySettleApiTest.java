package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.Result;

public class ApPaySettleApiTest {

    private static final long BASE = 7420000L;
    private static final long ORG = BASE, CNY = BASE + 1, SUP = BASE + 2, CUS = BASE + 3;
    private static final long AP = BASE + 10, AR = BASE + 20, PAY = BASE + 30;

    @BeforeAll
    public static void seed() {
        DynamicObject ap = bill("ap_finapbill", AP, "org", ORG, "billstatus", "C", "currency", CNY, "asstact", SUP, "unsettleamount", new BigDecimal(100));
        row(ap, "detailentry", "id", AP * 10, "e_pricetaxtotal", new BigDecimal(100), "unsettleamt", new BigDecimal(100));
        DynamicObject ar = bill("ar_finarbill", AR, "org", ORG, "billstatus", "C", "currency", CNY, "asstact", CUS, "unsettleamount", new BigDecimal(80));
        row(ar, "entry", "id", AR * 10, "e_recamount", new BigDecimal(80), "e_unsettleamt", new BigDecimal(80));
        DynamicObject pay = bill("cas_paybill", PAY, "org", ORG, "currency", CNY, "asstact", SUP);
        row(pay, "entry", "id", PAY * 10 + 1, "e_payableamt", new BigDecimal(100), "e_unsettledamt", new BigDecimal(100),
                "e_sourcebillid", AP, "e_sourcebillentryid", AP * 10);
        row(pay, "entry", "id", PAY * 10 + 2, "e_payableamt", new BigDecimal(80), "e_unsettledamt", new BigDecimal(80),
                "e_sourcebillid", AR, "e_sourcebillentryid", AR * 10);
        save(ap, ar, pay,
                bill("botp_link", BASE + 40, "srcentity", "ap_finapbill", "srcbillid", AP, "srcentryid", AP * 10,
                        "tgtentity", "cas_paybill", "tgtbillid", PAY, "tgtentryid", PAY * 10 + 1),
                bill("botp_link", BASE + 41, "srcentity", "ar_finarbill", "srcbillid", AR, "srcentryid", AR * 10,
                        "tgtentity", "cas_paybill", "tgtbillid", PAY, "tgtentryid", PAY * 10 + 2));
    }

    @Test
    public void payEntriesSettleAgainstTheirUpstreamPayableAndReceivable() {
        Result result = new ApPaySettleApi().settleByPayEntryId("{\"payInfos\":[{\"payId\":" + PAY + ",\"entryId\":" + (PAY * 10 + 1)
                + ",\"entryNeedAmt\":30},{\"payId\":" + PAY + ",\"entryId\":" + (PAY * 10 + 2) + ",\"entryNeedAmt\":20}]}");
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", "", new QFilter[]{new QFilter("entry.billid", "=", PAY)});
        assertEquals(2, records.length);
        assertAmount(70, BusinessDataServiceHelper.loadSingle(AP, "ap_finapbill").getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt"));
        assertAmount(60, BusinessDataServiceHelper.loadSingle(AR, "ar_finarbill").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettleamt"));
    }

    @Test
    public void paymentPushedOnlyFromReceivableSettlesAgainstIt() {
        Result result = new ApPaySettleApi().settleByPayEntryId("{\"payInfos\":[{\"payId\":" + PAY + ",\"entryId\":" + (PAY * 10 + 2)
                + ",\"entryNeedAmt\":20}]}");
        assertTrue(result.isSuccess(), result.getMessage());
        assertAmount(60, BusinessDataServiceHelper.loadSingle(AR, "ar_finarbill").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettleamt"));
    }

    private static void assertAmount(int expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual.toPlainString());
    }
}
