package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付调整单与其源应付单的自结算。
 */
public class ApAdjustSettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

}
