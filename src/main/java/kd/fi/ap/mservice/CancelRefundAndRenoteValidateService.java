package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;

/**
 * 取消与应退/与应收关联前的校验。
 */
public class CancelRefundAndRenoteValidateService {

    public void validateFinBillIsWriteOff(Set<Long> finApBillIds, Set<Long> finArBillIds, DynamicObject[] refundRecords) {
        throw new UnsupportedOperationException();
    }

    public void validateUpApplyBillOrFinBillIsOver(CancelRefundAndRenoteParam param) {
        throw new UnsupportedOperationException();
    }

    public void validateIsOverPeriod(Set<Long> payIds, Long recId) {
        throw new UnsupportedOperationException();
    }

}
