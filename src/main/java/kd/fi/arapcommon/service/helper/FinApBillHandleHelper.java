/*
 * Serves settling of payable bills of ap_finapbill. It loads them with a fixed field list and
 * passes every other step to SettleSide.FIN_AP or to SettleSide's shared write-back. The settle
 * parameter picks the row kind throughout: detailentry rows when it is 1 and planentity rows
 * otherwise, so one loaded bill can be settled either way.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Loads financial payables for settling and writes settled amounts back to them.
 */
public class FinApBillHandleHelper {

    private static final String ENTITY = "ap_finapbill";

    /**
     * Carries both row kinds' open, locked, unlocked and total fields, so the loaded bills suit
     * either settle parameter.
     */
    private static final String SELECTOR = "id,billno,billstatus,org,exchangerate,unsettleamount,"
            + "detailentry.id,detailentry.unsettleamt,detailentry.unlockamt,detailentry.lockedamt,detailentry.e_pricetaxtotal,"
            + "planentity.id,planentity.unplansettleamt,planentity.unplanlockamt,planentity.planlockedamt,planentity.planpricetax";

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, SELECTOR, filters);
    }

    public static void processBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        // Rows not named in detailParamList are removed from the loaded bills. With assignAmt, a
        // row open at 100 that is given 30 keeps an open amount of 30.
        SettleSide.FIN_AP.processByDetailParam(bills, detailParamList, settleModel);
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleSide.FIN_AP.getListVO(bills, scheme.getSettleEntryParam(), scheme);
    }

    public static void batchDisposeByMainBill(List<SettleRecordVO> recordList, SettleSchemeVO scheme) {
        // Reloads and saves the stored bills; totals are negated when the scheme is not settling.
        SettleSide.disposeMain(recordList, scheme);
    }

    /**
     * The fields a lock-amount write-back reads and changes.
     */
    public static List<String> getLockWBSelector() {
        return new ArrayList<>(Arrays.asList("id", "org", "detailentry.e_pricetaxtotal", "detailentry.lockedamt",
                "detailentry.unlockamt", "planentity.planpricetax", "planentity.planlockedamt", "planentity.unplanlockamt"));
    }
}
