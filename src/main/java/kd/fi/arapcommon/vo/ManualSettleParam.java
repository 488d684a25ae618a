/*
 * Plain mutable holder of the user's choices. Every boolean starts false, settleEntryParam starts
 * at 0 and settleDate at null until the caller sets them, so an unset object reads as all options
 * off.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;

/**
 * What a user chose for a manual settlement.
 * settleEntryParam: which entry of the bills is settled (the org's AP settle parameter).
 */
public class ManualSettleParam {

    private boolean diffCurrencySettle;
    /**
     * An int code whose meanings are fixed by the code that reads it; 0 is also what an unset
     * object reports.
     */
    private int settleEntryParam;
    /**
     * Null until set; nothing here fills in a default date.
     */
    private Date settleDate;
    private boolean singleSettle;
    private boolean settleSelfFirst;
    private boolean total;

    public ManualSettleParam() {
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }
}
