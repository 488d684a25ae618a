/*
 * Runs the AP and AR report query service from ApInitializer for the sum, detail and aging reports
 * over bills seeded once for the whole class. It also checks the messages given when input is
 * missing. param builds the request, sumCustom and agingCustom build the business filters, and
 * rows flattens the returned DataSet into sorted text for comparison.
 */
package kd.fi.ap.mservice.appstart.impl;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.ap.mservice.appstart.ApAppStarter;
import kd.sdk.fi.ap.ApInitializer;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

public class ArApReportQueryServiceImplTest {

    private static final long BASE = 7230000L;
    private static final long ORG = BASE + 1;
    /**
     * This org has no aging group, which the test of the missing default group relies on.
     */
    private static final long ORG_NO_GROUP = BASE + 2;
    private static final long S1 = BASE + 3;
    private static final long S2 = BASE + 4;
    /**
     * A second org that holds one S1 bill that every query filtered to ORG must leave out.
     */
    private static final long ORG2 = BASE + 5;

    @BeforeAll
    public static void seed() {
        // start must run before anything else so that ApInitializer.reportQueryService is set for
        // every test.
        new ApAppStarter().start();
        seedBills("ap_finapbill", BASE + 10, "pricetaxtotal");
        seedBills("ar_finarbill", BASE + 20, "recamount");
        for (String entity : new String[]{"ap_accrualaging", "ar_accrualaging"}) {
            // Each aging entity gets its own default, enabled group for ORG with two sections:
            // days 0 to 30, and day 31 onward with no upper bound.
            long id = entity.startsWith("ap") ? BASE + 41 : BASE + 42;
            DynamicObject group = bill(entity, id, "enable", true, "isdefault", true, "grouptype", "1", "createorg", ORG);
            row(group, "entry", "e_section", "0-30", "e_startday", 0, "e_endday", 30);
            row(group, "entry", "e_section", ">30", "e_startday", 31, "e_isdaymore", true);
            save(group);
        }
    }

    /** Bills of S1 and S2 in ORG dated in and out of January 2024, and one of S1 in ORG2: amount total and open. */
    private static void seedBills(String entity, long base, String totalField) {
        // Columns are org, counterparty, biz date, total, open. Bill i gets id base + i, and the
        // same five bills are written to both the payable and the receivable entity.
        Object[][] bills = {{ORG, S1, "2024-01-10", 100, 100}, {ORG, S1, "2023-11-15", 50, 20}, {ORG, S2, "2024-01-20", 70, 70},
                {ORG2, S1, "2024-01-05", 40, 40}, {ORG, S1, "2024-02-10", 30, 30}};
        for (int i = 0; i < bills.length; i++) {
            save(bill(entity, base + i, "org", bills[i][0], "asstacttype", "bd_supplier", "asstact", bills[i][1], "currency", 1L,
                    "bizdate", Date.valueOf((String) bills[i][2]), totalField, bills[i][3], "unsettleamount", bills[i][4]));
        }
    }

    private static ReportQueryParam param(String reportType, Map<String, Object> custom, String... showKeyCols) {
        ReportQueryParam param = new ReportQueryParam();
        Map<String, Object> principle = new HashMap<>();
        principle.put("reportType", reportType);
        // isAp is passed as the string "true" or "false", derived from the report type prefix.
        principle.put("isAp", String.valueOf(reportType.startsWith("AP")));
        param.setPrincipleProcessParam(principle);
        param.setCustomParam(custom);
        param.setShowKeyCols(new HashSet<>(Arrays.asList(showKeyCols)));
        // Both quantity columns are requested by default. The aging test narrows them to balance
        // only.
        param.setShowQtyCols(new HashSet<>(Arrays.asList("finamt", "balance")));
        return param;
    }

    private static Map<String, Object> sumCustom(boolean apSys) {
        Map<String, Object> custom = new HashMap<>();
        custom.put("apSys", apSys);
        custom.put("orgIds", Collections.singletonList(ORG));
        custom.put("asstactType", "bd_supplier");
        custom.put("asstactIds", Collections.singletonList(S1));
        custom.put("startDate", Date.valueOf("2024-01-01"));
        custom.put("stopDate", Date.valueOf("2024-01-31"));
        custom.put("billScope", "1");
        return custom;
    }

    private static Map<String, Object> agingCustom(long orgId, Long groupId) {
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgIds", Collections.singletonList(orgId));
        custom.put("entities", Collections.singleton("ap_finapbill"));
        custom.put("queryDate", Date.valueOf("2024-01-31"));
        custom.put("groupId", groupId);
        return custom;
    }

    private static List<String> rows(DataSet dataSet, String... cols) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder text = new StringBuilder();
            for (String col : cols) {
                Object value = row.get(col);
                // Trailing zeros are stripped so 100.00 prints as 100. The sort makes the
                // comparison independent of the order of the DataSet rows.
                text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
            rows.add(text.toString().trim());
        }
        Collections.sort(rows);
        return rows;
    }

    @ParameterizedTest
    @CsvSource({"APSUM,true", "APDETAIL,true", "ARSUM,false", "ARDETAIL,false"})
    public void sumAndDetailReportsTakeTheirDefaultConfigAndOnlyTheBillsOfTheOrgsCounterpartiesAndDates(String type, boolean apSys) {
        ReportQueryParam param = param(type, sumCustom(apSys), "asstact", "currency");
        DataSet dataSet = ApInitializer.reportQueryService.query(param);

        // Only the first seeded bill matches org ORG, counterparty S1 and the range of the filter.
        // The older bill, the bill dated after the stop date, the S2 bill and the ORG2 bill all
        // drop out, which leaves total 100 and balance 100 in currency 1.
        assertEquals(Collections.singletonList(S1 + " 1 100 100"), rows(dataSet, "asstact", "currency", "finamt", "balance"));
    }

    @ParameterizedTest
    @CsvSource({"APACCTAGE", "ARACCTAGE"})
    public void agingReportSplitsTheBalanceUpToTheQueryDateByTheDefaultGroupsOfTheOrg(String type) {
        ReportQueryParam param = param(type, agingCustom(ORG, null), "asstact");
        param.setShowQtyCols(Collections.singleton("balance"));

        // The open balance of ORG's bills up to the query date is split by age: S1's bill 21 days
        // old (100) and S2's bill 11 days old (70) fall in 0-30, and S1's bill 77 days old (20)
        // falls in >30. The bill dated after the query date is left out.
        assertEquals(Arrays.asList(S1 + " 0-30 100", S1 + " >30 20", S2 + " 0-30 70"),
                rows(ApInitializer.reportQueryService.query(param), "asstact", "agegroup", "balance"));
    }

    @Test
    public void eachReportTypeRejectsTheInputThatLacksItsFields() {
        // A custom map holding only an empty billScope yields four messages, one per line. The
        // last one is about the empty data scope.
        String noSum = assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APSUM",
                Collections.singletonMap("billScope", ""), "asstact"))).getMessage();
        assertEquals(4, noSum.split("\n").length);
        assertTrue(noSum.endsWith("报表数据查询参数中的业务参数包含的数据范围不能为空。"), noSum);
        // No key columns, no quantity columns and a null custom map yield these three messages,
        // joined by newlines in this order.
        ReportQueryParam bare = param("ARDETAIL", null);
        bare.setShowQtyCols(Collections.emptySet());
        assertEquals("报表数据查询参数中的显示字段不能为空。\n报表数据查询参数中的数值类显示字段不能为空。\n报表数据查询参数中的业务参数不能为空。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(bare)).getMessage());
        Map<String, Object> noDate = agingCustom(ORG, null);
        noDate.remove("queryDate");
        assertEquals("报表数据查询参数中的业务参数包含的查询日期不能为空。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", noDate, "asstact"))).getMessage());
        // ORG_NO_GROUP has no default aging group, so a null group id cannot be resolved.
        assertEquals("没有默认的账龄分组，请先维护账龄分组设置。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", agingCustom(ORG_NO_GROUP, null), "asstact"))).getMessage());
        // Group id BASE + 99 was never seeded, so it is rejected even though the org has a default
        // group.
        assertEquals("参数中的账龄分组ID不可用，请先维护账龄分组设置。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", agingCustom(ORG, BASE + 99), "asstact"))).getMessage());
    }
}
