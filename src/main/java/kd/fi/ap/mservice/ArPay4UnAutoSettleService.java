package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收冲应付：非自动结算（人工结算会用）。
 */
public class ArPay4UnAutoSettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARPAYSETTLE.getValue();
    }

}
