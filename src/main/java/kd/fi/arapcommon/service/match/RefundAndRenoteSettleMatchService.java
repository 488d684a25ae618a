package kd.fi.arapcommon.service.match;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Matches the rows of a refund or renote settlement (named by class name in AssignSettleParam): each main
 * detail is settled against the assistant detail of the same refund record (match field matchId), one pair
 * at a time for at most the detail's amount, with the record's settle type and, when given, its settle date.
 */
public class RefundAndRenoteSettleMatchService {

    /**
     * Each main/assistant pair with the same matchId is settled on its own. A main detail that
     * matches several assistant details is settled once per match.
     */
    public void settle(AbstractSettleTemplate service, AssignSettleParam param, List<BillSettleVO> mainList,
                       List<BillSettleVO> asstList, SettleSchemeVO scheme) {
        // a pair known from its refund record counts as linked when the record was settled along the links
        scheme.setOnlyByBotp(param.isRefundByBotp());
        for (SettleDetailParam main : param.getMainDetailParamList()) {
            for (SettleDetailParam asst : param.getAsstDetailParamList()) {
                // Objects.equals also pairs two details that both have no matchId.
                if (!Objects.equals(main.getMatchFieldValue("matchId"), asst.getMatchFieldValue("matchId"))) {
                    continue;
                }
                BillSettleVO mainRow = row(mainList, main);
                BillSettleVO asstRow = row(asstList, asst);
                // The set ignores a repeat, so a main bill met twice for this row is recorded
                // once.
                asstRow.getSourceBillIds().add(mainRow.getBillId());
                // The pair amount is the smallest of the three absolute values. For example,
                // detail 100, main open -80 and assistant open 120 give 80.
                BigDecimal amt = main.getSettleAmt().abs().min(mainRow.getUnsettleAmt().abs()).min(asstRow.getUnsettleAmt().abs());
                // Each row keeps its full open amount here and shows only the signed pair amount
                // during settleByVO. For example, with open 120 and pair amount 80, the row shows
                // 80; if the call leaves 0 open, the row goes back to 120 - 80 + 0 = 40.
                BigDecimal mainOpen = mainRow.getUnsettleAmt();
                BigDecimal asstOpen = asstRow.getUnsettleAmt();
                mainRow.setUnsettleAmt(signed(amt, mainOpen));
                asstRow.setUnsettleAmt(signed(amt, asstOpen));
                // no settle date given: the settle date is today
                scheme.setSettleDate((Date) main.getMatchFieldValue("settledate"));
                service.settleByVO(Collections.singletonList(mainRow), Collections.singletonList(asstRow), scheme,
                        (String) main.getMatchFieldValue("settletype"));
                // what the pair left open goes back to the rest of the row
                mainRow.setUnsettleAmt(mainOpen.subtract(signed(amt, mainOpen)).add(mainRow.getUnsettleAmt()));
                asstRow.setUnsettleAmt(asstOpen.subtract(signed(amt, asstOpen)).add(asstRow.getUnsettleAmt()));
            }
        }
    }

    /**
     * The first row with the detail's bill and entry id, or null when there is none.
     */
    private static BillSettleVO row(List<BillSettleVO> rows, SettleDetailParam detail) {
        for (BillSettleVO row : rows) {
            if (row.getBillId() == detail.getBillId() && row.getEntryId() == detail.getEntryId()) {
                return row;
            }
        }
        return null;
    }

    /**
     * The amount with the sign of like. A zero like keeps the amount positive: 80 with like -120
     * gives -80.
     */
    private static BigDecimal signed(BigDecimal amt, BigDecimal like) {
        return like.signum() < 0 ? amt.negate() : amt;
    }
}
