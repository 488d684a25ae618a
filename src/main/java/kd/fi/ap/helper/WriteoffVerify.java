package kd.fi.ap.helper;

import kd.fi.ap.vo.CheckResult;

/**
 * 应付冲销前的单据校验。
 */
public class WriteoffVerify {

    public static CheckResult check(Object[] billIds) {
        throw new UnsupportedOperationException();
    }

}
