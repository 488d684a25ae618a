package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

/**
 * Write-back of paid amounts to purchase orders and contracts.
 */
public class Settle4ScmcHelper {

    public static void writeBackPurOrderOrContract(List<Map<String, Object>> params, boolean isSettle) {
        throw new UnsupportedOperationException();
    }
}
