/*
 * Auto-settles payables against payment bills linked by conversion. When isMain is true, the given
 * objects are payables and the payments are those whose entry source bill id is among them.
 * Otherwise the objects are payments, and the payables are their nearest upstream bills in audited
 * status C. Both sides are locked and handed to the APPAYSETTLE template.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付付款自动结算流程
 */
public class ApPayAutoSettleService extends AbsAutoSettleService {

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // A single bill is wrapped in an array and settled with a fresh, empty scheme.
        batchAutoSettle(new DynamicObject[]{obj}, isMain, new SettleSchemeVO());
    }

    /**
     * Settles payment bills (or, as main side, payables) against the audited payables they were pushed
     * from (or the payments pushed from them) under the caller's scheme.
     */
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain, SettleSchemeVO scheme) throws KDBizException {
        Set<Long> ids = new HashSet<>(objs.length);
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong("id"));
            // Entry ids are needed only for the upstream lookup from payments, so they are
            // gathered only when isMain is false.
            if (!isMain) {
                obj.getDynamicObjectCollection("entry").forEach(entry -> entryIds.add(entry.getLong("id")));
            }
        }
        // Both sides start as the given objects, and the branch below replaces the opposite one.
        DynamicObject[] mains = objs;
        DynamicObject[] assts = objs;
        if (isMain) {
            assts = PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("entry.e_sourcebillid", "in", ids)});
        } else {
            Set<Long> apIds = new HashSet<>();
            BOTPHelper.loadNearUpBillIds("cas_paybill", "entry", ids.toArray(new Long[0]), entryIds.toArray(new Long[0]), "ap_finapbill")
                    .values().forEach(apIds::addAll);
            mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", apIds), new QFilter("billstatus", "=", "C")});
        }
        // This sets a flag on the caller's scheme, so the caller sees it set afterwards.
        scheme.setOnlyByBotp(true);
        // Locks are taken on both sides before settle runs.
        addSettleLock(mains, assts);
        getSettleService(SettleRelationEnum.APPAYSETTLE.getValue()).settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The template comes from SettleServiceFactory by relation on each call.
        return SettleServiceFactory.getService(settleRelation);
    }

}
