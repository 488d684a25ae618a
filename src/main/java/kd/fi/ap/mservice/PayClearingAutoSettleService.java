/*
 * Runs automatic settlement of payment clearing bills against their cas_paybill or ap_paidbill
 * source bills. A bill passed as the main side is rejected. Otherwise getMainObjs splits source
 * ids by each clearing bill's sourcebilltype and loads each group with its own helper. It joins
 * the two results and flags the scheme as a BOTP-only liquidation settle. Both sides are then
 * locked and settled automatically through PayClearingSettleService.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayClearingAutoSettleService extends AbsAutoSettleService {
    private final PayClearingSettleService settleService = new PayClearingSettleService();

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        this.batchAutoSettle(new DynamicObject[]{obj}, isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        // 主数据，不支持自动核销
        if (isMain) {
            String billNo = objs[0].getString("billno");
            // The message is formatted with the first bill's number only, even for a batch.
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据已经生成清算单，无法发起结算。", "PayClearingAutoSettleService_0", "fi-ap-mservice", new Object[0]), billNo));
        } else {
            SettleSchemeVO scheme = new SettleSchemeVO();
            DynamicObject[] mains = this.getMainObjs(objs, scheme);
            this.addSettleLock(mains, objs);
            settleService.settle(mains, objs, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme) {

        Set<Long> payIdSet = new HashSet<>(1);
        Set<Long> paidIdSet = new HashSet<>(1);
        for (DynamicObject asst : assts) {
            // The header type decides which set all of one bill's entries go into; any other
            // sourcebilltype adds no ids.
            String sourcebilltype = asst.getString("sourcebilltype");
            // 分录
            DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
            if ("cas_paybill".equals(sourcebilltype)) {
                for (DynamicObject entry : entries) {
                    long sourBillId = entry.getLong("sourcebillid");
                    payIdSet.add(sourBillId);
                }
            }
            if ("ap_paidbill".equals(sourcebilltype)) {
                for (DynamicObject entry : entries) {
                    long sourBillId = entry.getLong("sourcebillid");
                    paidIdSet.add(sourBillId);
                }
            }
        }
        // Each group starts as an empty array, so a group with no ids is not queried and addAll
        // still gets two arrays. Example: cas_paybill sources 11 and 12 plus ap_paidbill source 20
        // merge into one main array of up to three bills.
        DynamicObject[] payArr = new DynamicObject[0];
        if (payIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{
                    new QFilter("id", "in", payIdSet)
            };
            payArr = (PayBillHandleHelper.loadPay(filter));
        }

        DynamicObject[] paidArr = new DynamicObject[0];
        if (paidIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{
                    new QFilter("id", "in", paidIdSet)
            };
            paidArr = (PayBillHandleHelper.loadPaid(filter));
        }

        DynamicObject[] mainBills = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        // The flags are set before the empty check, so the scheme is already marked when the
        // exception is thrown.
        scheme.setLiquidateSettle(true);
        scheme.setOnlyByBotp(true);
        // This checks the loaded bills, not the id sets, so ids that match no stored bill also end
        // in this exception.
        if (mainBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("数据错误，找不到清算单与付款单或期初预付单的关联关系。", "PayClearingAutoSettleService_1", "fi-ap-mservice", new Object[0]));
        }
        return mainBills;
    }

    @Override
    protected void unSettle4Main(DynamicObject[] objs) {

    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
