package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收应付：非自动结算（人工结算会用）。
 */
public class ArAp4UnAutoSettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return "arapsettle";
    }

}
