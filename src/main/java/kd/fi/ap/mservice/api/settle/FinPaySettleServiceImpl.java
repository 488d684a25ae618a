package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Settles payables (appaysettle) or receivables (arpaysettle) as the main side against payments.
 */
public class FinPaySettleServiceImpl extends AbstractSettleService {

    private final String settleRelation;
    private final boolean ap;

    public FinPaySettleServiceImpl(String settleRelation) {
        this.settleRelation = settleRelation;
        this.ap = SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation);
    }

    @Override
    protected String getMainEntity() {
        return ap ? "ap_finapbill" : "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_paybill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        QFilter[] filters = {new QFilter("id", "in", billIds)};
        return ap ? FinApBillHandleHelper.load(filters) : FinArBillHandleHelper.load(filters);
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSide.of(getMainEntity()).processByDetailParam(bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSide.PAY.processByDetailParam(bills, detailParamList, settleModel);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleSide.of(getMainEntity()).getListVO(bills, scheme.getSettleEntryParam(), scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleSide.PAY.getListVO(bills, scheme.getAsstSettleEntryParam(), scheme);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return SettleServiceFactory.getService(settleRelation);
    }
}
