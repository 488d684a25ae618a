package kd.fi.arapcommon.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Settle API: loads the bills named in the detail params, limits them to the given rows and
 * amounts, and settles them through the relation's settle template.
 */
public abstract class AbstractSettleService implements ISettleService {

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        throw new UnsupportedOperationException();
    }

    protected abstract String getMainEntity();

    protected abstract String getAsstEntity();

    protected abstract DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract AbstractSettleTemplate getService();
}
