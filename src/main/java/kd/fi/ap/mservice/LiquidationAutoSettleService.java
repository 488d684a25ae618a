/*
 * Runs automatic settlement of clearing bills against the financial payable bills they came from.
 * A clearing bill passed as the main side is rejected with its bill number. Otherwise getMainObjs
 * gathers source bill ids from each bill's entries, loads those payable bills, and marks the
 * scheme as a liquidation settle driven only by BOTP links. Both sides are then locked and passed
 * to LiquidationSettleService as an automatic settle.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class LiquidationAutoSettleService extends AbsAutoSettleService {
    private final LiquidationSettleService settleService = new LiquidationSettleService();

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // The single-bill path reuses the batch path with a one-element array.
        this.batchAutoSettle(new DynamicObject[]{obj}, isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        // 主数据，不支持自动核销
        if (isMain) {
            // Only the first bill's number appears in the message, even when several bills are
            // passed.
            String billNo = objs[0].getString("billno");
            throw new KDBizException(ResManager.loadKDString("%s：单据已经生成清算单，无法发起结算。", "LiquidationAutoSettleService_0", "fi-ap-mservice", new Object[]{billNo}));
        } else {
            SettleSchemeVO scheme = new SettleSchemeVO();
            // This call must come first: it loads the payable bills and also sets the scheme flags
            // before the scheme is passed to settle.
            DynamicObject[] mains = this.getMainObjs(objs, scheme);
            this.addSettleLock(mains, objs);
            settleService.settle(mains, objs, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }


    @Override
    protected void unSettle4Main(DynamicObject[] objs) {

    }

    private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme) {

        Set<Long> souBillIdSet = new HashSet<>(1);
        for (DynamicObject asst : assts) {
            // 分录
            DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                long sourBillId = entry.getLong("sourcebillid");
                souBillIdSet.add(sourBillId);
            }
        }
        if (souBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{
                    new QFilter("id", "in", souBillIdSet)
            };
            DynamicObject[] mainBills = (FinApBillHandleHelper.load(filter));
            scheme.setLiquidateSettle(true);
            scheme.setOnlyByBotp(true);
            return mainBills;
        }

        // Reached only when the bills together have no entries, since every entry adds its
        // sourcebillid value to the set.
        throw new KDBizException(ResManager.loadKDString("数据错误，找不到清算单与财务应付单的关联关系。", "LiquidationAutoSettleService_1", "fi-ap-mservice"));
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
