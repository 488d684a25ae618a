package kd.fi.ap.mservice.appstart.impl;

import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.row;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.appstart.ApAppStarter;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.vo.SumRptParam;
import kd.sdk.fi.ap.ApInitializer;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

public class ArApReportQueryServiceImplTest {

    private static final long BASE = 7230000L;
    private static final long ORG = BASE + 1;
    private static final long ORG_NO_GROUP = BASE + 2;
    private static final long S1 = BASE + 3;
    private static final long S2 = BASE + 4;

    @BeforeAll
    public static void seed() {
        new ApAppStarter().start();
        save(bill("scmc_report_conf", 1401465251689417728L, "srcentity", "ap_finapbill", "keycols", "asstact,currency,org",
                "qtycols", "pricetaxtotal as finamt,unsettleamount as balance"));
        save(bill("ap_finapbill", BASE + 11, "org", ORG, "asstact", S1, "currency", 1L,
                        "pricetaxtotal", 100, "unsettleamount", 100),
                bill("ap_finapbill", BASE + 12, "org", ORG, "asstact", S1, "currency", 1L,
                        "pricetaxtotal", 50, "unsettleamount", 20),
                bill("ap_finapbill", BASE + 13, "org", ORG, "asstact", S2, "currency", 1L,
                        "pricetaxtotal", 70, "unsettleamount", 70));
        save(bill("ap_closerecord", BASE + 21, "org", ORG, "closedate", Date.valueOf("2023-11-30")),
                bill("ap_closerecord", BASE + 22, "org", ORG, "closedate", Date.valueOf("2023-12-31")),
                bill("ap_closerecord", BASE + 23, "org", ORG, "closedate", Date.valueOf("2024-01-31")));
        DynamicObject group = bill("ap_accrualaging", BASE + 31, "enable", true, "isdefault", true, "createorg", ORG);
        row(group, "entry", "e_section", "0-30", "e_startday", 0, "e_endday", 30);
        row(group, "entry", "e_section", ">30", "e_startday", 31, "e_isdaymore", true);
        save(group, bill("ap_accrualaging", BASE + 32, "enable", true, "createorg", ORG));
    }

    private static ReportQueryParam param(String reportType, Map<String, Object> custom, String... showKeyCols) {
        ReportQueryParam param = new ReportQueryParam();
        Map<String, Object> principle = new HashMap<>();
        principle.put("reportType", reportType);
        principle.put("isAp", "true");
        param.setPrincipleProcessParam(principle);
        param.setCustomParam(custom);
        param.setShowKeyCols(new HashSet<>(Arrays.asList(showKeyCols)));
        param.setShowQtyCols(new HashSet<>(Arrays.asList("finamt", "balance")));
        param.setCommonFs(Collections.singletonList(new QFilter("org", "=", ORG)));
        return param;
    }

    private static Map<String, Object> sumCustom() {
        Map<String, Object> custom = new HashMap<>();
        custom.put("apSys", true);
        custom.put("orgIds", Collections.singletonList(ORG));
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

    @Test
    public void sumReportGroupsShownKeysAndSumsAmountsWithTheLatestCloseBeforeTheStart() {
        ReportQueryParam param = param("APSUM", sumCustom(), "asstact", "currency");
        DataSet dataSet = ApInitializer.reportQueryService.query(param);

        Map<Long, BigDecimal[]> sums = new HashMap<>();
        for (Row row : dataSet) {
            assertEquals(1L, row.getLong("currency").longValue());
            assertNull(row.get("org"));
            sums.put(row.getLong("asstact"), new BigDecimal[]{row.getBigDecimal("finamt"), row.getBigDecimal("balance")});
        }
        assertEquals(2, sums.size());
        assertAmt(150, sums.get(S1)[0]);
        assertAmt(120, sums.get(S1)[1]);
        assertAmt(70, sums.get(S2)[1]);
        SumRptParam sumRptParam = (SumRptParam) param.getCustomParam().get(SumRptParam.class.getName());
        assertEquals(Collections.singleton(BASE + 22), sumRptParam.getCloseInfoMap().get(ORG).keySet());
        assertEquals(Date.valueOf("2023-12-31").getTime(), sumRptParam.getMinCloseDate().getTime());
    }

    @Test
    public void agingReportTakesTheDefaultGroupOfTheOrg() {
        ReportQueryParam param = param("APACCTAGE", agingCustom(ORG, null), "asstact");
        param.setConfigId(1401465251689417728L);
        ApInitializer.reportQueryService.query(param);

        List<String> sections = new ArrayList<>();
        for (AcctageGroup group : ((AcctageParam) param.getCustomParam().get(AcctageParam.class.getName())).getGroups()) {
            sections.add(group.getName() + ":" + group.getStartDay() + "-" + group.getEndDay());
        }
        assertEquals(Arrays.asList("0-30:0-30", ">30:31-null"), sections);
    }

    @Test
    public void eachReportTypeRejectsTheInputThatLacksItsFields() {
        String noSum = assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APSUM",
                Collections.singletonMap("billScope", ""), "asstact"))).getMessage();
        assertEquals(4, noSum.split("\n").length);
        assertTrue(noSum.endsWith("报表数据查询参数中的业务参数包含的数据范围不能为空。"), noSum);
        ReportQueryParam bare = param("ARDETAIL", null);
        bare.setShowQtyCols(Collections.emptySet());
        assertEquals("报表数据查询参数中的显示字段不能为空。\n报表数据查询参数中的数值类显示字段不能为空。\n报表数据查询参数中的业务参数不能为空。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(bare)).getMessage());
        Map<String, Object> noDate = agingCustom(ORG, null);
        noDate.remove("queryDate");
        assertEquals("报表数据查询参数中的业务参数包含的查询日期不能为空。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", noDate, "asstact"))).getMessage());
        assertEquals("没有默认的账龄分组，请先维护账龄分组设置。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", agingCustom(ORG_NO_GROUP, null), "asstact"))).getMessage());
        assertEquals("参数中的账龄分组ID不可用，请先维护账龄分组设置。",
                assertThrows(KDBizException.class, () -> ApInitializer.reportQueryService.query(param("APACCTAGE", agingCustom(ORG, BASE + 99), "asstact"))).getMessage());
    }
}
