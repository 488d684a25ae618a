/*
 * Settles payable bills against receivable bills on top of AbstractApSettleService. It builds the
 * receivable-side VOs with the settle parameter of the first receivable bill's org, passes settled
 * receivable entries to FinArBillHandleHelper, and reports APARSETTLE as its relation.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApArSettleService extends AbstractApSettleService {

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // 根据财务组织获取应收结算参数
        int settleParam = ArApHelper.getArSettleParam(assts[0].getLong("org.id"));
        scheme.setAsstSettleEntryParam(settleParam);
        return FinArBillHandleHelper.getAsstListVO(assts, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        FinArBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APARSETTLE.getValue();
    }

}
