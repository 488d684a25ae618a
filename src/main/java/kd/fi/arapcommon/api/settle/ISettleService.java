package kd.fi.arapcommon.api.settle;

import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;

/**
 * Settle API of one settle relation.
 */
public interface ISettleService {

    /**
     * Settles the rows given in the parameter's detail params.
     */
    SettleResult assignSettle(AssignSettleParam param);
}
