/*
 * Checks ExecControlService.getExecControlInfo, which maps each failing bill id to a message for
 * the enabled execution controls matching an entity and operation. Controls point to the entity
 * through a bos_entityobject row whose number is ap_finapbill. Each control carries a plugin class
 * and an optional data filter. The result contains only the bills that a matching control reports.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Seed.bill;
import static kd.fi.ap.mservice.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ExecControlServiceTest {

    private static final long BASE = 7210000L;
    /**
     * The plugin's message shows a limit of 10000 on the price-tax total.
     */
    private static final String PLUGIN = "kd.scmc.pm.execctrl.AmountLimitExecCtrlService";
    /**
     * A billstatus filter listing A and B; as the result shows, the audited C bill is not
     * reported.
     */
    private static final String OPEN_BILLS = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"17\","
            + "\"value\":[{\"value\":\"A\"},{\"value\":\"B\"}]}]}";
    private static final Set<Long> BILLS = new HashSet<>(Arrays.asList(BASE + 11, BASE + 12, BASE + 13));

    @BeforeAll
    public static void seed() {
        save(bill("bos_entityobject", BASE, "number", "ap_finapbill"));
        // Two enabled submit controls, one with the plugin and filter and one naming another
        // plugin class that adds nothing to the result, plus a disabled audit control.
        save(bill("arap_execcontrol", BASE + 1, "enable", true, "bizobj", BASE, "operation", "submit",
                        "plugin", PLUGIN, "datafilterjson_tag", OPEN_BILLS),
                bill("arap_execcontrol", BASE + 2, "enable", true, "bizobj", BASE, "operation", "submit",
                        "plugin", "kd.nowhere.MissingExecCtrl"),
                bill("arap_execcontrol", BASE + 3, "enable", false, "bizobj", BASE, "operation", "audit", "plugin", PLUGIN));
        // 20000 is over the limit, 5000 is under it, and the 30000 bill is over it but excluded by
        // the filter.
        save(bill("ap_finapbill", BASE + 11, "billno", "EC-OVER", "billstatus", "A", "pricetaxtotal", 20000),
                bill("ap_finapbill", BASE + 12, "billno", "EC-OK", "billstatus", "B", "pricetaxtotal", 5000),
                bill("ap_finapbill", BASE + 13, "billno", "EC-AUDITED", "billstatus", "C", "pricetaxtotal", 30000));
    }

    @Test
    public void failingBillIsReportedAndPassingOrFilteredBillsOrDisabledControlsAreLeftOut() {
        Map<Long, String> result = new ExecControlService().getExecControlInfo("ap_finapbill", "submit", BILLS);
        assertEquals(1, result.size());
        assertEquals("EC-OVER is over the amount limit 10000", result.get(BASE + 11));
        // The only audit control is disabled, so nothing is returned.
        assertTrue(new ExecControlService().getExecControlInfo("ap_finapbill", "audit", BILLS).isEmpty());
    }
}
