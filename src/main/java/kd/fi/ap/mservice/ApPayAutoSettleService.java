package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付付款自动结算流程
 */
public class ApPayAutoSettleService extends AbsAutoSettleService {

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        throw new UnsupportedOperationException();
    }

    /**
     * Settles the given bills under the caller's scheme.
     */
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain, SettleSchemeVO scheme) throws KDBizException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }

}
