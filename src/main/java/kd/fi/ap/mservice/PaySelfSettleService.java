package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款自结算：红蓝付款单互相结算。
 */
public class PaySelfSettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }

}
