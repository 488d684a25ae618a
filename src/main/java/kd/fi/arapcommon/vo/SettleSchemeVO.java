/*
 * Collects the switches and values of one settlement run in a mutable bean: eleven boolean
 * options, two int entry parameters, a settle date, a relation string, and a list that gathers the
 * ids of saved settle records. Of the options, only settle, onlyByBotp and diffCurrencySettle can
 * be read back through this class. Every field starts at its Java default except recordPks, which
 * starts as an empty list.
 */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * How a settlement runs. settleEntryParam and asstSettleEntryParam say which entry of the main and
 * the assistant bills is settled (the orgs' settle parameters); recordPks receives the ids of the
 * settle records saved.
 */
public class SettleSchemeVO {

    private boolean settle;
    private boolean manual;
    private boolean onlyByBotp;
    private boolean transferPay;
    private boolean liquidateSettle;
    private boolean adjust;
    private boolean premAutoSettle;
    private boolean unSettleByReturn;
    private boolean schemeSettle;
    private boolean settleSelf;
    private boolean diffCurrencySettle;
    /**
     * Both entry parameters read 0 until set, because they are primitive ints, and the class does
     * not check their range.
     */
    private int settleEntryParam;
    private int asstSettleEntryParam;
    /**
     * Null until setSettleDate is called. The Date is stored by reference, so if a caller later
     * mutates that Date, this value changes too.
     */
    private Date settleDate;
    private String settleRelation;
    /**
     * There is no setter, so the list created here is the only one this object ever holds.
     */
    private List<Object> recordPks = new ArrayList<>();

    public SettleSchemeVO() {
    }

    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public void setTransferPay(boolean transferPay) {
        this.transferPay = transferPay;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public void setPremAutoSettle(boolean premAutoSettle) {
        this.premAutoSettle = premAutoSettle;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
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

    public int getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    /**
     * Returns the field itself, not a copy, so ids that a caller adds afterwards are seen by every
     * other holder of this object.
     */
    public List<Object> getRecordPks() {
        return recordPks;
    }
}
