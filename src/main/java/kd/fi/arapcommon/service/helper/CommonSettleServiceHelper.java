package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Pairs settle VOs of the main and assistant sides into settle records, and converts and saves
 * those records.
 */
public class CommonSettleServiceHelper {

    private static final String SETTLE_RECORD_SELECTOR = "id,org,settletype,settledate,settlerelation,mainbillid,"
            + "mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,"
            + "autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,iswrittenoff,"
            + "hadwrittenoff,isvoucher,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,"
            + "entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,"
            + "entry.payableamt,entry.localsettleamt";

    public static List<Object> saveSettleRecord(DynamicObject[] settleRecords, boolean isRed) {
        throw new UnsupportedOperationException();
    }

    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException();
    }

    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException();
    }

    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> recordList, boolean isRed) {
        throw new UnsupportedOperationException();
    }

    public static SettleRecordVO converDyn2VO(DynamicObject settleRecord) {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether settle records are always reversed by red copies instead of being deleted.
     */
    public static boolean isRedAllSettleRecord() {
        throw new UnsupportedOperationException();
    }

    public static String getSettleRecordSelector() {
        return SETTLE_RECORD_SELECTOR;
    }
}
