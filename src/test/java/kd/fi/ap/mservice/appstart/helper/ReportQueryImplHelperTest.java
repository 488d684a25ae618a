package kd.fi.ap.mservice.appstart.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.fi.arapcommon.param.ReportQueryParam;

public class ReportQueryImplHelperTest {

    @Test
    public void reportQueryParamNeedsShowColumns() {
        ReportQueryParam param = new ReportQueryParam();
        List<String> errors = ReportQueryImplHelper.validateReportQueryParam(param);
        assertEquals(2, errors.size());
        assertEquals("报表数据查询参数中的显示字段不能为空。", errors.get(0));
        assertEquals("报表数据查询参数中的数值类显示字段不能为空。", errors.get(1));
        param.setShowKeyCols(Collections.singleton("org"));
        param.setShowQtyCols(Collections.singleton("amount"));
        assertEquals(0, ReportQueryImplHelper.validateReportQueryParam(param).size());
    }

    @Test
    public void sumReportCustomParamNamesEachMissingField() {
        assertEquals(Collections.singletonList("报表数据查询参数中的业务参数不能为空。"),
                ReportQueryImplHelper.validateSumReportCustomParam(null));
        Map<String, Object> custom = new HashMap<>();
        custom.put("billScope", "");
        List<String> errors = ReportQueryImplHelper.validateSumReportCustomParam(custom);
        assertEquals(4, errors.size());
        assertEquals("报表数据查询参数中的业务参数包含的数据范围不能为空。", errors.get(3));
        custom.put("orgIds", Collections.singletonList(1L));
        custom.put("startDate", new java.util.Date());
        custom.put("stopDate", new java.util.Date());
        custom.put("billScope", "ap_finapbill");
        assertEquals(0, ReportQueryImplHelper.validateSumReportCustomParam(custom).size());
    }
}
