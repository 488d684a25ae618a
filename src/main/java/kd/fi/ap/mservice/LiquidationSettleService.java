package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 清算单结算。
 */
public class LiquidationSettleService extends AbstractApSettleService {

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSettleRelation() {
        return "liqsettle";
    }

}
