package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付付款结算。
 */
public class ApPaySettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }

}
