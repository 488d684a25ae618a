/*
 * Checks payable bills before a write-off and returns a CheckResult that passes only when no
 * message was collected.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.CheckResult;

/**
 * 应付冲销前的单据校验。
 */
public class WriteoffVerify {

    /**
     * Conversion rule id whose links count as a write-off; CancelRefundAndRenoteValidateService
     * uses the same id.
     */
    private static final String WRITEOFF_RULE = "520819751337865216";

    /**
     * 未审核的应付单、已冲销的应付单及冲销生成的应付单不能冲销。
     */
    public static CheckResult check(Object[] billIds) {
        List<Long> ids = new ArrayList<>();
        for (Object billId : billIds) {
            // Ids are parsed from their toString, so Long or numeric String ids are accepted; a
            // non-numeric one throws NumberFormatException.
            ids.add(Long.valueOf(billId.toString()));
        }
        Set<Long> writtenOff = new HashSet<>();
        // Both link directions are scanned, and only links made by WRITEOFF_RULE count. Going up,
        // the id comes from tgtbillid; going down, it comes from srcbillid.
        for (boolean up : new boolean[]{true, false}) {
            for (DynamicObject link : BotpService.links(up, "ap_finapbill", ids)) {
                if (WRITEOFF_RULE.equals(link.getString("ruleid"))) {
                    writtenOff.add(link.getLong(up ? "tgtbillid" : "srcbillid"));
                }
            }
        }
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "id,billno,billstatus", new QFilter[]{new QFilter("id", "in", ids)})) {
            // The status test comes first, so a bill that is not in status C gets only that
            // message, even if it is also linked.
            if (!"C".equals(bill.getString("billstatus"))) {
                messages.add(ResManager.loadKDString("应付单%s未审核，不能冲销。", "WriteoffVerify_0", "fi-ap-mservice", bill.getString("billno")));
            } else if (writtenOff.contains(bill.getLong("id"))) {
                messages.add(ResManager.loadKDString("应付单%s已冲销，不能再次冲销。", "WriteoffVerify_1", "fi-ap-mservice", bill.getString("billno")));
            }
        }
        CheckResult result = new CheckResult();
        result.setIspass(messages.isEmpty());
        // Messages are joined with newlines; when there are none the message is empty and the
        // result passes.
        result.setMessage(String.join("\n", messages));
        return result;
    }

}
