/*
 * Tests AP upgrade plug-ins against the database. Most tests run inside a transaction that is
 * rolled back, with AP initialisation switched on or off by rewriting the init tables first. They
 * check that each plug-in skips or runs as the initialisation state says, and that running twice
 * writes config rows and business types only once. They also check what the plug-ins change in
 * bill parameters, base-data orgs and verify records. Helpers seed rows, read config values and
 * count config rows; tests whose plug-in commits its own config remove that config afterwards.
 */
package kd.fi.ap.mservice.upgrade;

import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ap.mservice.Seed;
import kd.fi.arapcommon.util.DateUtils;

public class UpgradePluginTest {

    /**
     * Database route of the fi tables that are read and written directly here;
     * InvoiceArticulateUpgradeTest uses it too.
     */
    static final DBRoute FI = new DBRoute("fi");

    /**
     * Seeded row ids are offsets from BASE, and BASE itself is the id of the finished-init row.
     */
    private static final long BASE = 7110000L;

    /**
     * Fixed ids given to business types 1151 and 1152 when they are saved, and expected in the
     * bill-type parameters after the upgrade.
     */
    private static final long BIZ_1151 = 1442619247460089856L;

    private static final long BIZ_1152 = 1991983860619105280L;

    /** Runs body in a transaction that is rolled back afterwards, so other test classes see none of it. */
    static void rolledBack(Runnable body) {
        try (TXHandle tx = TX.requiresNew("upgrade-test")) {
            // Marking rollback before the body runs means closing the handle undoes the body's
            // writes whether the body returns or throws.
            tx.markRollback();
            body.run();
        }
    }

    /** Runs body (rolled back) with AP initialised (an org finished its init) or not (none did), and AR not. */
    static void withInit(boolean apInit, Runnable body) {
        rolledBack(() -> {
            // Both init tables are rewritten before the body runs, so the plug-ins see AP's state
            // as given and AR as never finished.
            init("t_ap_init", apInit);
            init("t_ar_init", false);
            body.run();
        });
    }

    private static void init(String table, boolean finished) {
        // Every row is first set to unfinished. When finished is true, one row with id BASE is
        // added as finished, so exactly one org counts as initialised.
        DB.execute(FI, "update " + table + " set fisfinishinit = ?", new Object[]{"0"});
        if (finished) {
            DB.execute(FI, "insert into " + table + " (fid, fisfinishinit) values (?, ?)", new Object[]{BASE, "1"});
        }
    }

    static DynamicObject save(String entity, Object... fieldsAndValues) {
        // Seeds with id 0; callers that need a known id pass one in fieldsAndValues, as the
        // bill-type rows do.
        DynamicObject obj = Seed.bill(entity, 0L, fieldsAndValues);
        Seed.save(obj);
        return obj;
    }

    private static void deleteConfig(String... keys) {
        for (String key : keys) {
            // Removes every row with the key, so that configRows can show whether a plug-in writes
            // it once.
            DB.execute(FI, "delete from t_ap_stdconfig where fkey = ?", new Object[]{key});
        }
    }

    private static String config(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        // Null when no row has the key, which is how a skipped plug-in is detected.
        return row == null ? null : row.getString("value");
    }

    private static long configRows(String key) {
        // Counts rows rather than reading one, so a duplicate written by a second run shows up.
        return DB.queryDataSet("test", FI, "select count(*) cnt from t_ap_stdconfig where fkey = ?", new Object[]{key})
                .next().getLong("cnt");
    }

    @Test
    public void newApplyPayCurrencyIsWrittenOnceForNewCustomers() {
        withInit(false, () -> {
            // Deleted first so the plug-in sees a customer without the setting.
            deleteConfig("newApplyPayCurrency");
            ApNewApplyPayCurrencyUpgradePlugin plugin = new ApNewApplyPayCurrencyUpgradePlugin();
            Map<String, Object> data = plugin.beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData();
            // The second run, with another version, must not add a second row.
            plugin.beforeExecuteSqlWithResult("1.0", "2", "fi", "ap.sql");

            assertEquals("ApNewApplyPayCurrencyUpgradePlugin Upgrade SUCCESS!", data.get("log"));
            assertEquals(1L, configRows("newApplyPayCurrency"));
            assertEquals("true", config("newApplyPayCurrency"));
        });
    }

    @Test
    public void printConditionIsSavedOnlyWhenEmptyAndSwitchesFollowInitialisation() {
        String[] keys = {"busPaysecurityUseTolerance", "showDiffMenuByCus"};
        ApPayApplyPrintConditionUpgradePlugin plugin = new ApPayApplyPrintConditionUpgradePlugin();
        // Without initialisation and with the ap_payapply parameters removed, the two runs should
        // save the print condition and set both switches to true, once each.
        withInit(false, () -> {
            deleteConfig(keys);
            DB.execute(FI, "delete from t_bos_parameter where fformid = ?", new Object[]{"ap_payapply"});
            plugin.afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql");
            plugin.afterExecuteSqlWithResult("1.0", "2", "fi", "ap.sql");

            DynamicObject param = ParameterReader.getBillParameter("ap_payapply");
            assertEquals("付款申请单打印条件", param.get("printcondition"));
            assertTrue(param.get("printconditionvalue").toString().contains("\"fieldName\":\"billstatus\""));
            for (String key : keys) {
                assertEquals(1L, configRows(key));
                assertEquals("true", config(key));
            }
        });
        // With AP initialised and a print condition value of the user's own, the plug-in keeps
        // mine and sets both switches to false.
        withInit(true, () -> {
            deleteConfig(keys);
            ParameterWriter.saveBillParameter("ap_payapply", Collections.<String, Object>singletonMap("printconditionvalue", "mine"));
            plugin.afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql");

            assertEquals("mine", ParameterReader.getBillParameter("ap_payapply").get("printconditionvalue"));
            for (String key : keys) {
                assertEquals("false", config(key));
            }
        });
    }

    @Test
    public void verifyBillTypesListThePresetAndTheExtraPayableTypes() {
        // the plug-in saves in its own transaction: the rows it reads and writes are committed ones
        deleteConfig("verify.apbilltype");
        // Saved outside any rollback because the plug-in reads committed data: the preset type
        // ApFin_borr_BT_S, an extra ap_finapbill type and a type of ar_finarbill.
        save("bos_billtype", "id", BASE + 1, "number", "ApFin_borr_BT_S", "billformid", "ap_finapbill");
        save("bos_billtype", "id", BASE + 2, "number", "X_own_BT", "billformid", "ap_finapbill");
        save("bos_billtype", "id", BASE + 3, "number", "X_ar_BT", "billformid", "ar_finarbill");
        withInit(true, () -> {
            ApVerifyBillTypeUpgradePlugin plugin = new ApVerifyBillTypeUpgradePlugin();
            assertEquals("ApVerifyBillType Upgrade SUCCESS!", plugin.afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("log"));
            plugin.afterExecuteSqlWithResult("1.0", "2", "fi", "ap.sql");
        });
        String value = config("verify.apbilltype");
        // The preset list comes first, then the extra ap_finapbill types. X_own_BT is included,
        // while ApFin_borr_BT_S and the ar_finarbill type are not.
        assertTrue(value.startsWith("ApFin_pur_BT_S,ap_finapbill_asset_BT_S,ApFin_service_BT_S,ApFin_product_BT_S,ApFin_fee_BT_S,"));
        List<String> types = Arrays.asList(value.split(","));
        assertTrue(types.contains("X_own_BT"));
        assertFalse(types.contains("ApFin_borr_BT_S") || types.contains("X_ar_BT"));
        assertEquals(1L, configRows("verify.apbilltype"));
        // The plug-in committed this value, so it is removed here for later tests.
        deleteConfig("verify.apbilltype");
    }

    @Test
    public void verifyBillTypeUpgradeReportsItsSuccess() {
        withInit(true, () -> assertEquals(Boolean.TRUE, new ApVerifyBillTypeUpgradePlugin()
                .afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("success")));
        // Same cleanup as above, since the plug-in commits its write.
        deleteConfig("verify.apbilltype");
    }

    private static List<Long> bizTypes(String formId, long billTypeId) {
        // Reads the stored parameter of one bill type and returns the business type ids of its
        // entry rows, in row order.
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, "bd_billtypeparameter", billTypeId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : param.getDynamicObjectCollection("entryentity")) {
            ids.add(row.getLong("biztypenumber.id"));
            // Checks each row: every type other than BASE + 4 must be preset and not default,
            // while the BASE + 4 row, saved as default, must not match that pattern.
            assertEquals(row.getLong("biztypenumber.id") != BASE + 4, row.getBoolean("ispreset") && !row.getBoolean("isdefault"));
        }
        return ids;
    }

    @Test
    public void businessTypesAreAddedToTheBillTypeParametersOnce() {
        rolledBack(() -> {
            save("bd_biztype", "id", BIZ_1151, "number", "1151");
            save("bd_biztype", "id", BIZ_1152, "number", "1152");
            // Before the upgrade, the payable type holds only BASE + 4, as default, and the
            // ap_busbill type already holds 1152, as preset.
            ParameterWriter.saveBillTypeParameter("ap_finapbill", 535198337297582080L,
                    "{\"entryentity\":[{\"biztypenumber\":" + (BASE + 4) + ",\"isdefault\":true}]}");
            ParameterWriter.saveBillTypeParameter("ap_busbill", 683777200847102976L,
                    "{\"entryentity\":[{\"biztypenumber\":" + BIZ_1152 + ",\"ispreset\":true}]}");
            BizTypeOfBillTypeUpgradePlugin plugin = new BizTypeOfBillTypeUpgradePlugin();
            assertEquals(Boolean.TRUE, plugin.beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("success"));
            // A second run checks that nothing is added twice.
            plugin.beforeExecuteSqlWithResult("1.0", "2", "fi", "ap.sql");

            // 1151 and 1152 are appended after the existing row. For ap_busbill only 1151 is
            // added, after the 1152 it already had.
            assertEquals(Arrays.asList(BASE + 4, BIZ_1151, BIZ_1152), bizTypes("ap_finapbill", 535198337297582080L));
            assertEquals(Arrays.asList(BIZ_1152, BIZ_1151), bizTypes("ap_busbill", 683777200847102976L));
        });
    }

    @Test
    public void businessTypeUpgradeReportsAParameterItCannotLoad() {
        rolledBack(() -> {
            // A parameter with an empty entry list and an extra remark field; the plug-in is
            // expected to report failure.
            ParameterWriter.saveBillTypeParameter("ap_finapbill", 535198337297582080L, "{\"entryentity\":[],\"remark\":\"own\"}");
            assertFalse(new BizTypeOfBillTypeUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").isSuccess());
        });
    }

    @Test
    public void apBaseDataOrgsAreResetToTheRootOrgOfTheirView() {
        rolledBack(() -> {
            long view = BASE + 10;
            long root = BASE + 11;
            long child = BASE + 12;
            // An org view in which child sits under root. Both accrual aging entities use that
            // view, the AP one on route ap and the AR one on route ar.
            save("bos_org_structure", "view", view, "org", root);
            save("bos_org_structure", "view", view, "org", child, "parent", root);
            save("bos_basedataview", "entitynumber", "ap_accrualaging", "view", view, "dbroute", "ap");
            save("bos_basedataview", "entitynumber", "ar_accrualaging", "view", view, "dbroute", "ar");
            DynamicObject ap = save("ap_accrualaging", "createorg", child);
            DynamicObject ar = save("ar_accrualaging", "createorg", child);

            // Run on route ap, the plug-in moves the AP record's creating org to root and leaves
            // the AR record at child.
            assertTrue(new ArApOrgIdResetUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());
            assertEquals(root, load("ap_accrualaging", ap.getPkValue()).getLong("createorg.id"));
            assertEquals(child, load("ar_accrualaging", ar.getPkValue()).getLong("createorg.id"));

            // A view entry for an entity that does not exist makes the next run fail and name that
            // entity in its log.
            save("bos_basedataview", "entitynumber", "ap_nosuchentity", "view", view, "dbroute", "ap");
            UpgradeResult failed = new ArApOrgIdResetUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql");
            assertFalse(failed.isSuccess());
            assertTrue(failed.getLog().contains("ap_nosuchentity"));
        });
    }

    private static DynamicObject payable(boolean deduction, int daysAgo) {
        // A payable with the given tax deduction flag and a business date daysAgo days before
        // today, with one detail row for the verify record to point at.
        DynamicObject bill = Seed.bill("ap_finapbill", 0L, "istaxdeduction", deduction, "bizdate", DateUtils.getNextDay(new Date(), -daysAgo));
        Seed.row(bill, "detailentry", "verifyquantity", 1);
        Seed.save(bill);
        return bill;
    }

    /** A verify record (local amount 10, tax amount 20) with one row (amount 11, tax amount 21) on a bill row. */
    private static DynamicObject record(String billType, DynamicObject bill) {
        // With no bill, the bill and entry ids are 0; the im_purinbill record uses this, since no
        // such bill is seeded.
        long billId = bill == null ? 0L : bill.getLong("id");
        long entryId = bill == null ? 0L : bill.getDynamicObjectCollection("detailentry").get(0).getLong("id");
        DynamicObject rec = Seed.bill("ap_verifyrecord", 0L, "verifydate", DateUtils.getNextDay(new Date(), -5), "billtype", billType,
                "billid", billId, "billentryid", entryId, "verifylocalamt", 10, "localverifytaxamt", 20);
        Seed.row(rec, "entry", "billtype", billType, "billid", billId, "billentryid", entryId, "verifyamount", 11, "localverifytaxamt", 21);
        Seed.save(rec);
        return rec;
    }

    private static void assertInterCost(int header, int entry, DynamicObject rec) {
        DynamicObject loaded = load("ap_verifyrecord", rec.getPkValue());
        // Compares the integer parts of the header amount and of the first entry row's amount.
        assertEquals(header, loaded.getBigDecimal("verifyintercostamt").intValue());
        assertEquals(entry, loaded.getDynamicObjectCollection("entry").get(0).getBigDecimal("verifyintercostamt").intValue());
    }

    @Test
    public void verifyRecordsGetInterCostAmountByTheRuleOfTheirBill() {
        withInit(true, () -> {
            // Every record is verified 5 days ago; the bills differ only in the deduction flag and
            // in being 10 or 200 days old.
            DynamicObject deduction = record("ap_finapbill", payable(true, 10));
            DynamicObject plain = record("ap_finapbill", payable(false, 10));
            DynamicObject old = record("ap_finapbill", payable(true, 200));
            DynamicObject purIn = record("im_purinbill", null);

            assertEquals("", new VerifyRecordFarmUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getLog());
            // Expected: the deduction bill takes the local amounts 10 and 11, the plain bill takes
            // the tax amounts 20 and 21, the 200-day-old bill stays at 0, and the im_purinbill
            // record takes 10 and 11.
            assertInterCost(10, 11, deduction);
            assertInterCost(20, 21, plain);
            assertInterCost(0, 0, old);
            assertInterCost(10, 11, purIn);
        });
    }

    @Test
    public void pluginsSkipAsTheApInitialisationSays() {
        // Without AP initialisation these three plug-ins report that they need no upgrade, and the
        // bill-type config is not written.
        withInit(false, () -> {
            deleteConfig("verify.apbilltype");
            assertEquals("is not need Upgrade", new ApVerifyBillTypeUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("info"));
            assertEquals("is not need Upgrade", new VerifyRecordFarmUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("info"));
            assertEquals("is not need Upgrade", new InvoiceArticulateUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("info"));
            assertNull(config("verify.apbilltype"));
        });
        // With AP initialised, it is the new apply-pay currency plug-in that skips and writes no
        // config.
        withInit(true, () -> {
            deleteConfig("newApplyPayCurrency");
            assertEquals("is not need Upgrade", new ApNewApplyPayCurrencyUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "fi", "ap.sql").getData().get("info"));
            assertNull(config("newApplyPayCurrency"));
        });
    }
}
