/*
 * Adapts the shared AbstractSettleService to one settle relation chosen at construction. The
 * relation fixes the main and assist entity names, and each overridden hook dispatches on those
 * names. Bills are loaded through the entity's handle helper, detail params are applied and settle
 * VOs built through SettleSide, and the template is fetched from SettleServiceFactory. Main VOs
 * use the scheme's settle entry param, while assist VOs use its assist entry param.
 */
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
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Settles the two kinds of bill of a relation: payables (appaysettle) or receivables (arpaysettle) against
 * payments, blue against red payables (apself), payments against receipts (payrecsettle), blue against red
 * payments (payself).
 */
public class FinPaySettleServiceImpl extends AbstractSettleService {

    /**
     * Fixed at construction together with the two entity names below, so every hook of one
     * instance works on the same pair.
     */
    private final String settleRelation;
    private final String mainEntity;
    private final String asstEntity;

    public FinPaySettleServiceImpl(String settleRelation) {
        this.settleRelation = settleRelation;
        // Any relation not listed, payself included, falls to payment bills on both sides; a null
        // relation throws NullPointerException from the string switch.
        switch (settleRelation) {
            case "appaysettle":
                mainEntity = "ap_finapbill";
                asstEntity = "cas_paybill";
                break;
            case "arpaysettle":
                mainEntity = "ar_finarbill";
                asstEntity = "cas_paybill";
                break;
            case "apself":
                mainEntity = "ap_finapbill";
                asstEntity = "ap_finapbill";
                break;
            case "payrecsettle":
                mainEntity = "cas_paybill";
                asstEntity = "cas_recbill";
                break;
            default:
                mainEntity = "cas_paybill";
                asstEntity = "cas_paybill";
        }
    }

    @Override
    protected String getMainEntity() {
        return mainEntity;
    }

    @Override
    protected String getAsstEntity() {
        return asstEntity;
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        // Main and assist bills share one loader, so the filter is always just the given ids.
        return load(mainEntity, billIds);
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        return load(asstEntity, billIds);
    }

    /**
     * Dispatches on the entity name; any entity other than the three named ones, such as
     * cas_paybill, loads through PayBillHandleHelper.
     */
    private static DynamicObject[] load(String entity, Set<Long> billIds) {
        QFilter[] filters = {new QFilter("id", "in", billIds)};
        switch (entity) {
            case "ap_finapbill":
                return FinApBillHandleHelper.load(filters);
            case "ar_finarbill":
                return FinArBillHandleHelper.load(filters);
            case "cas_recbill":
                return RecBillHandlerHelper.loadRec(filters);
            default:
                return PayBillHandleHelper.loadPay(filters);
        }
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        // The settleModel from the base class is passed on unchanged to the main entity's
        // SettleSide.
        SettleSide.of(mainEntity).processByDetailParam(bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSide.of(asstEntity).processByDetailParam(bills, detailParamList, settleModel);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        // The main side builds its VOs with getSettleEntryParam.
        return SettleSide.of(mainEntity).getListVO(bills, scheme.getSettleEntryParam(), scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        // The assist side reads getAsstSettleEntryParam instead, so the two sides can use
        // different entry settings.
        return SettleSide.of(asstEntity).getListVO(bills, scheme.getAsstSettleEntryParam(), scheme);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        // The template is fetched from the factory by relation on every call.
        return SettleServiceFactory.getService(settleRelation);
    }
}
