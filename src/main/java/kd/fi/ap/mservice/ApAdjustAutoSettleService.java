/*
 * Offsets a negative payable adjustment bill automatically against the payable bill it was
 * generated from. autoSettle runs only for the non-main side and only for a negative price-tax
 * total. It loads the source bill by sourcebillid, resets that bill's plan and detail unsettled
 * amounts to their unlocked amounts, and settles only when the unlocked total covers the
 * adjustment. getSettleService chooses the settle template for a given settle relation.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApAdjustAutoSettleService extends AbsAutoSettleService {

    public ApAdjustAutoSettleService() {
    }

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // Calls for the main side do nothing; settlement is driven only from the adjustment bill.
        if(isMain) {
            return;
        }
        BigDecimal adjustPayAmount = obj.getBigDecimal("pricetaxtotal");
        // Only a negative total is offset: 0 or +30 returns here, while -30 goes on.
        if(adjustPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }

        DynamicObject[] sourceFinBills = getMainObjs(obj);
        if(EmptyUtils.isEmpty(sourceFinBills)) {
            return;
        }
        // The filter matches a single id, so the first loaded bill is taken as the source.
        DynamicObject sourceFinBill = sourceFinBills[0];
        DynamicObjectCollection planentitys = sourceFinBill.getDynamicObjectCollection("planentity");
        // Settleable amounts are reset to the unlocked amounts, so locked parts of the source bill
        // stay out of this settle.
        for (DynamicObject planentity : planentitys) {
            planentity.set("unplansettleamt",planentity.get("unplanlockamt"));
        }
        DynamicObjectCollection entrys = sourceFinBill.getDynamicObjectCollection("detailentry");
        BigDecimal sourcePayAmount = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            entry.set("unsettleamt",entry.get("unlockamt"));
            sourcePayAmount = sourcePayAmount.add(entry.getBigDecimal("unsettleamt"));
        }
        // The source's unlocked amount must cover the whole adjustment, compared by absolute value.
        // With source 80 and adjustment -100, nothing is settled.
        if(sourcePayAmount.abs().compareTo(adjustPayAmount.abs()) < 0) {
            //金额不足充抵
            return;
        }

        SettleSchemeVO settleScheme = new SettleSchemeVO();
        settleScheme.setOnlyByBotp(true);
        settleScheme.setAdjust(true);
        DynamicObject[] assts = {obj};
        AbstractSettleTemplate settleService = new ApAdjustSettleService();
        // Both the source bill and the adjustment bill are locked before settle runs.
        addSettleLock(sourceFinBills, assts);
        settleService.settle(sourceFinBills, assts, settleScheme, SettleTypeEnum.AUTO.getValue());
    }

    private DynamicObject[] getMainObjs(DynamicObject obj) {
        final long sourceBillId = obj.getLong("sourcebillid");
        QFilter[] filters = {new QFilter("id", "=", sourceBillId)};
        return FinApBillHandleHelper.load(filters);
    }

    public AbstractSettleTemplate getSettleService(String settleRelation) {
        if(SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            return new ApAdjustSettleService();
        }
        return SettleServiceFactory.getService(settleRelation);
    }

}
