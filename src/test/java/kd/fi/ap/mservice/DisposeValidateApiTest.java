/*
 * Runs DisposeValidateApi.validate through HostRunner with a JSON script. The script's data part
 * seeds settle parameters for org 7500001, a payment apply, a payable and a receivable, and its
 * calls part lists four validate calls. HostRunner prints one JSON result line per call, and the
 * test checks each line's errorCode in call order.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

public class DisposeValidateApiTest {

    /**
     * Written with single quotes, and every ' is turned into " at the end. The escaped \' inside
     * the parameter data strings therefore become \", which keeps each data value a string holding
     * its own JSON.
     */
    private static final String CALLS = ("{'data': {"
            + "'bos_parameter': [{'id': 7500011, 'formid': 'ap', 'orgid': 7500001, 'data': '{\\'ap_settleparam\\': 1}'},"
            + "  {'id': 7500012, 'formid': 'ar', 'orgid': 7500001, 'data': '{\\'ar_settleparam\\': 2}'}],"
            + "'ap_payapply': [{'id': 7500101, 'entry': [{'id': 7500102, 'e_approvedamt': 100, 'lockedamt': 10}]}],"
            + "'ap_finapbill': [{'id': 7500201, 'org': 7500001, 'detailentry': [{'id': 7500202, 'e_pricetaxtotal': 100, 'lockedamt': 30}],"
            + "  'planentity': [{'id': 7500203, 'planpricetax': 200}]}],"
            + "'ar_finarbill': [{'id': 7500301, 'org': 7500001, 'entry': [{'id': 7500302, 'e_recamount': 200}],"
            + "  'planentity': [{'id': 7500303, 'planpricetax': 60, 'planlockedamt': 20}]}]},"
            + "'calls': [" + call("ap_payapply", 7500101, 7500102, 90) + "," + call("ap_finapbill", 7500201, 7500202, 80) + ","
            + call("ar_finarbill", 7500301, 7500303, 50) + ","
            + "{'class': 'kd.fi.ap.mservice.DisposeValidateApi', 'method': 'validate', 'args': [[]]}]}").replace('\'', '"');

    /**
     * One validate call whose argument is a list holding a single refund item: source type, bill
     * id, row id and refund amount.
     */
    private static String call(String type, long id, long entryId, int amount) {
        return "{'class': 'kd.fi.ap.mservice.DisposeValidateApi', 'method': 'validate', 'args': [[{'sourceType': '" + type
                + "', 'sourceId': " + id + ", 'sourceEntryId': " + entryId + ", 'entryRefundAmt': " + amount + "}]]}";
    }

    @Test
    public void refundWithinCeilingPassesOverItFailsAndEmptyRequestIsAnException() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HostRunner.run(CALLS, new PrintStream(out, true));
        // Splits on any line-break sequence; trim drops the final newline so that no empty line is
        // counted.
        String[] lines = new String(out.toByteArray(), StandardCharsets.UTF_8).trim().split("\\R");
        assertEquals(4, lines.length);
        // Apply row: 10 locked + 90 = 100, within the approved 100, so it passes.
        assertEquals("0", JSON.parseObject(lines[0]).getString("errorCode"));
        // AP parameter 1 checks the detail row (30 + 80 > 100), AR parameter 2 the plan row (20 + 50 > 60).
        for (int i = 1; i <= 2; i++) {
            JSONObject fail = JSON.parseObject(lines[i]);
            assertEquals("999", fail.getString("errorCode"));
            // Both the payable and the receivable failure carry this same message text.
            assertEquals("付款申请单.单据体.已付款金额需≤付款申请单.单据体.核准金额，请检查后操作。", fail.getString("message"));
        }
        // An empty request list yields errorCode 500 rather than a validation failure.
        assertEquals("500", JSON.parseObject(lines[3]).getString("errorCode"));
    }
}
