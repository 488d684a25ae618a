package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Checks of operation results.
 */
public class OperationHelper {

    /**
     * Throws the operation's message when it did not succeed.
     */
    public static void assertResult(OperationResult result) {
        // Success returns quietly; failure throws with the result's message only.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
