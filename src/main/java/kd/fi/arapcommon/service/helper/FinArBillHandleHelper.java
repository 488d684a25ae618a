/*
 * Serves settling of receivable bills of ar_finarbill, as either the main or the assistant side.
 * It loads them with a fixed field list and hands listing, trimming and write-back to
 * SettleSide.FIN_AR or to SettleSide's shared write-back. Rows are entry rows when the settle
 * parameter is 1 and planentity rows otherwise.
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
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Loads financial receivables for settling and writes settled amounts back to them.
 */
public class FinArBillHandleHelper {

    private static final String ENTITY = "ar_finarbill";

    /**
     * Entry fields carry the e_ prefix, unlike the payable's detailentry fields.
     */
    private static final String SELECTOR = "id,org,exchangerate,"
            + "entry.id,entry.e_unsettleamt,entry.e_unlockamt,entry.e_lockedamt,entry.e_recamount,"
            + "planentity.id,planentity.unplansettleamt,planentity.unplanlockamt,planentity.planlockedamt,planentity.planpricetax";

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, SELECTOR, filters);
    }

    public static void processBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        SettleSide.FIN_AR.processByDetailParam(bills, detailParamList, settleModel);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        // an unset receivable parameter (0) follows the payable one
        int settleParam = scheme.getAsstSettleEntryParam() != 0 ? scheme.getAsstSettleEntryParam() : scheme.getSettleEntryParam();
        // For example, a receivable parameter of 1 with a payable one of 2 lists entry rows; rows
        // with a zero open amount get no VO.
        return SettleSide.FIN_AR.getListVO(bills, settleParam, scheme);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Writes each entry's own settle amount to its row, where the main write-back uses record
        // totals.
        SettleSide.disposeAsst(entryList, scheme);
    }

    public static void batchDisposeByMainBill(List<SettleRecordVO> recordList, SettleSchemeVO scheme) {
        SettleSide.disposeMain(recordList, scheme);
    }

    /**
     * The fields a lock-amount write-back reads and changes.
     */
    public static List<String> getLockWBSelector() {
        // Holds only locked and unlocked fields, with no totals; a fresh list on each call lets
        // the caller add fields.
        return new ArrayList<>(Arrays.asList("id", "org", "entry.e_lockedamt", "entry.e_unlockamt",
                "planentity.planlockedamt", "planentity.unplanlockamt"));
    }
}
