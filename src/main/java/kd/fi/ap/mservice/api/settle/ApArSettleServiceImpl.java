/*
 * Settles payable financial bills ("ap_finapbill", main side) against receivable financial bills
 * ("ar_finarbill", assistant side). Loading, per-detail processing and settle list building go
 * through FinApBillHandleHelper for the main side and FinArBillHandleHelper for the assistant
 * side. The settlement steps themselves come from the ApArSettleService returned by getService.
 */
package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.ApArSettleService;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApArSettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getAsstEntity() {
        return "ar_finarbill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        // Loads only the bills whose ids are in the given set; the settle parameter is not used.
        return FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        return FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        FinApBillHandleHelper.processBillByDetailParam(assignSettleParam, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        FinArBillHandleHelper.processBillByDetailParam(assignSettleParam, bills, detailParamList, settleModel);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return FinApBillHandleHelper.getMainListVO(bills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        // The org comes from the first bill, so that org's receivable settle setting applies to
        // every bill passed in.
        int settleParam = ArApHelper.getArSettleParam(bills[0].getLong("org.id"));
        // The scheme is changed before the list is built, so the assistant rows follow the
        // receivable entry setting and the AP-AR settle relation.
        scheme.setAsstSettleEntryParam(settleParam);
        scheme.setSettleRelation(SettleRelationEnum.APARSETTLE.getValue());
        return FinArBillHandleHelper.getAsstListVO(bills, scheme);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        // Returns a new template instance on each call, so no settle state is shared between
        // calls.
        return new ApArSettleService();
    }
}
