/*
 * Checks that ApAppStarter.start fills every public hook of ApInitializer, then drives the push,
 * write-off, settle and report-free settle hooks with plain maps. This is how an SDK caller passes
 * input. Each test calls start itself, so no test relies on another having run first. Bills are
 * seeded with Seed and reloaded by the ids the hooks return.
 */
package kd.fi.ap.mservice.appstart;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.Seed;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.sdk.fi.ap.ApInitializer;

public class ApAppStarterTest {

    private static final long BASE = 8240000L;

    /** A push parameter as an SDK caller gives it: plain JSON-like maps. */
    private static List<Object> params(Object sourBillId) {
        Map<String, Object> param = new HashMap<>();
        param.put("sourBillId", sourBillId);
        param.put("tarFieldValueMap", new HashMap<>());
        param.put("tarInvEntrys", new ArrayList<>());
        return Collections.singletonList(param);
    }

    private static BigDecimal total(String entity, Object id) {
        // Reads the tax-included total from the header, not from a row.
        return load(entity, id).getBigDecimal("pricetaxtotal");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startSetsEveryHookAndPushAndWriteOffHooksReachTheirServices() throws Exception {
        new ApAppStarter().start();
        // Reflection checks every public field of ApInitializer, read as a static, so a hook added
        // later that start leaves unset fails this test by name.
        for (Field hook : ApInitializer.class.getFields()) {
            assertNotNull(hook.get(null), hook.getName());
        }
        DynamicObject bus = Seed.bill("ap_busbill", BASE + 1, "billno", "BUS-8240001", "billstatus", "C", "org", BASE,
                "exchangerate", 1, "isincludetax", true);
        // 2 × 50 at a 0% tax rate gives a total of 100 for the pushed payable and -100 for its
        // write-offs.
        Seed.row(bus, "entry", "quantity", 2, "e_taxunitprice", 50, "e_taxrate", 0);
        Seed.save(bus);

        Object finId = ((List<Object>) ApInitializer.assignBillPushFinAp.apply("ap_busbill", params(BASE + 1))).get(0);
        assertAmt(100, total("ap_finapbill", finId));

        DynamicObject fin = load("ap_finapbill", finId);
        // The payable is audited before its write-off, because an unaudited payable is refused.
        fin.set("billstatus", "C");
        Seed.save(fin);
        Object redId = ((List<Object>) ApInitializer.finApBillWriteOff.apply("ap_finapbill", params(finId))).get(0);
        assertAmt(-100, total("ap_finapbill", redId));

        Object busRedId = ((List<Object>) ApInitializer.busApBillWoff.apply("ap_busbill", params(BASE + 1))).get(0);
        assertAmt(-100, total("ap_busbill", busRedId));

        DynamicObject purIn = Seed.bill("im_purinbill", BASE + 2, "billno", "PI-8240002", "billstatus", "C", "org", BASE, "exchangerate", 1);
        // 3 × 10 at 0% tax gives 30 on the business payable pushed from the purchase inbound bill.
        Seed.row(purIn, "billentry", "qty", 3, "priceandtax", 10, "taxrate", 0);
        Seed.save(purIn);
        Object busId = ((List<Object>) ApInitializer.assignBillPushBusAp.apply("im_purinbill", params(BASE + 2))).get(0);
        assertAmt(30, total("ap_busbill", busId));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void receivablePushedByOneRowTakesItsHeaderAndPlanAmountsFromThatRow() {
        new ApAppStarter().start();
        DynamicObject bus = Seed.bill("ar_busbill", BASE + 40, "billno", "ARB-8240040", "billstatus", "C", "org", BASE,
                "exchangerate", 1, "pricetaxtotal", 150);
        Seed.row(bus, "entry", "id", BASE + 140, "e_pricetaxtotal", 100);
        Seed.row(bus, "entry", "id", BASE + 141, "e_pricetaxtotal", 50);
        Seed.save(bus);
        Map<String, Object> param = (Map<String, Object>) params(BASE + 40).get(0);
        param.put("sourEntryId", BASE + 141);

        Object finId = ((List<Object>) ApInitializer.assignBillEntryPushFinAr.apply("ar_busbill", "entry", Collections.singletonList(param))).get(0);

        DynamicObject fin = load("ar_finarbill", finId);
        assertAmt(50, fin.getBigDecimal("recamount"));
        assertAmt(50, fin.getBigDecimal("unsettleamount"));
        assertAmt(50, fin.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplansettleamt"));
    }

    /** One row of each bill: blue/red payables, a payment and a receipt, blue/red payments; the row id is the bill id + 100. */
    @Test
    public void assignSettleHooksOfTheSelfAndPayRecRelationsSettleTheGivenRows() {
        new ApAppStarter().start();
        // Each entry is entity, entry name, open amount field and amount. Bill i gets id BASE + 30
        // + i and row id BASE + 130 + i.
        Object[][] bills = {{"ap_finapbill", "detailentry", "unsettleamt", 100}, {"ap_finapbill", "detailentry", "unsettleamt", -40},
            {"cas_paybill", "entry", "e_unsettledamt", 50}, {"cas_recbill", "entry", "e_unsettledamt", 50},
            {"cas_paybill", "entry", "e_unsettledamt", 30}, {"cas_paybill", "entry", "e_unsettledamt", -30}};
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = Seed.bill((String) bills[i][0], BASE + 30 + i, "billno", "S-" + i, "billstatus", "C", "org", BASE,
                    "currency", 1L, "exchangerate", 1);
            Seed.row(bill, (String) bills[i][1], "id", BASE + 130 + i, bills[i][2], bills[i][3]);
            Seed.save(bill);
        }
        String[] relations = {"apself", "payrecsettle", "payself"};
        List<Function<Object, Object>> hooks = Arrays.asList(ApInitializer.apSelfAssignSettle, ApInitializer.payRecAssignSettle,
                ApInitializer.paySelfAssignSettle);
        // Hook i pairs bill 30 + 2i (main) with 31 + 2i (assistant). These are a blue and a red
        // payable for apself, a payment and a receipt for payrecsettle, and a blue and a red
        // payment for payself. Each record's relation shows which service settled it.
        for (int i = 0; i < hooks.size(); i++) {
            Map<String, Object> param = new HashMap<>();
            param.put("orgId", BASE);
            param.put("settleType", "manual");
            param.put("mainDetailParamList", Collections.singletonList(detail(BASE + 30 + 2 * i)));
            param.put("asstDetailParamList", Collections.singletonList(detail(BASE + 31 + 2 * i)));

            SettleResult result = (SettleResult) hooks.get(i).apply(param);

            assertEquals(relations[i], load("ap_settlerecord", result.getSettleRecordPKs().get(0))
                    .getString("settlerelation"));
        }
    }

    /**
     * The entry id follows the rule bill id + 100 used when the rows were seeded above.
     */
    private static Map<String, Object> detail(long billId) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("billId", billId);
        detail.put("entryId", billId + 100);
        return detail;
    }

    @Test
    public void noAssignSettleHookSettlesTheOpenRowsOfTheGivenBills() {
        new ApAppStarter().start();
        DynamicObject ap = Seed.bill("ap_finapbill", BASE + 10, "billno", "AP-8240010", "billstatus", "C", "org", BASE, "currency", 1L,
                "exchangerate", 1, "pricetaxtotal", 100, "unsettleamount", 100);
        Seed.row(ap, "detailentry", "e_pricetaxtotal", 100, "unsettleamt", 100);
        DynamicObject ar = Seed.bill("ar_finarbill", BASE + 20, "billno", "AR-8240020", "billstatus", "C", "org", BASE, "currency", 1L,
                "exchangerate", 1, "recamount", 60, "unsettleamount", 60);
        Seed.row(ar, "entry", "e_recamount", 60, "e_unsettleamt", 60);
        Seed.save(ap, ar);
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", BASE);
        param.put("settleType", "manual");
        // The details carry only bill ids, with no entry ids, so the service itself must find the
        // open rows.
        param.put("mainDetailParamList", Collections.singletonList(Collections.singletonMap("billId", BASE + 10)));
        param.put("asstDetailParamList", Collections.singletonList(Collections.singletonMap("billId", BASE + 20)));

        SettleResult result = (SettleResult) ApInitializer.apArNoAssignSettle.apply(param);

        assertEquals(1, result.getSettleRecordPKs().size());
        // The payable's 100 against the receivable's 60 settles 60, which leaves 100 - 60 = 40 on
        // the payable and 0 on the receivable.
        assertAmt(40, load("ap_finapbill", BASE + 10)
                .getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt"));
        assertAmt(0, load("ar_finarbill", BASE + 20)
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettleamt"));
    }
}
