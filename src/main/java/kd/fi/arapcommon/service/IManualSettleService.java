package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * Settles the rows a user picked. The key helpers name the entry and its fields by the settle
 * parameter: 1 settles by (detail) entry, any other value by plan entry.
 */
public interface IManualSettleService {

    /**
     * The picked rows of both sides, settled under the given parameter.
     */
    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException;

    default String getApEntryKey(int settleEntryParam) {
        // Element 0 of rows() is the entry name and element 1 its amount field.
        return SettleSide.FIN_AP.rows(settleEntryParam)[0];
    }

    default String getApEntryUnLockKey(int settleEntryParam) {
        // AP and AR use different lock fields on detail entries (unlockamt, e_unlockamt) but the
        // same one, unplanlockamt, on plan entries.
        return settleEntryParam == 1 ? "unlockamt" : "unplanlockamt";
    }

    default String getApEntryAmtKey(int settleEntryParam) {
        return SettleSide.FIN_AP.rows(settleEntryParam)[1];
    }

    default String getArEntryKey(int settleEntryParam) {
        return SettleSide.FIN_AR.rows(settleEntryParam)[0];
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unlockamt" : "unplanlockamt";
    }

    default String getArEntryAmtKey(int settleEntryParam) {
        return SettleSide.FIN_AR.rows(settleEntryParam)[1];
    }

    /**
     * The VOs whose open amount is above zero.
     */
    default List<BillSettleVO> getPositiveList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>(list.size());
        for (BillSettleVO vo : list) {
            // Rows with a zero open amount are in neither this list nor the negative one.
            if (vo.getUnsettleAmt().compareTo(BigDecimal.ZERO) > 0) {
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * The VOs whose open amount is below zero.
     */
    default List<BillSettleVO> getNegativeList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>(list.size());
        for (BillSettleVO vo : list) {
            if (vo.getUnsettleAmt().compareTo(BigDecimal.ZERO) < 0) {
                result.add(vo);
            }
        }
        return result;
    }
}
