package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * 应付自结算，手动结算。
 */
public class ApSelfManualSettleService implements IManualSettleService {

    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        throw new UnsupportedOperationException();
    }

}
