package kd.fi.arapcommon.service.freeze;

import java.util.Set;

/**
 * Freezes or unfreezes prepaid payments.
 */
public abstract class AbstractFinApPrePayFreezeService {

    public void freeze(Set<Long> ids, boolean isFreeze) {
        throw new UnsupportedOperationException();
    }
}
