/*
 * Gathers the inputs of one receivable or payable summary report in a mutable bean: org, asstact
 * and currency id lists, a date range, a bill scope, an apSys switch, seven further boolean
 * switches, per-org close information and the earliest close date. Only apSys, the three id lists,
 * asstactType and the two range dates can be read back through this class.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Parameters of the AR/AP summary report. closeInfoMap holds per org id its latest close record id and close date.
 */
public class SumRptParam {

    private boolean apSys;
    /**
     * The three id lists are kept by reference and are null until set. Changes the caller later
     * makes to a list show through the getter.
     */
    private List<Long> orgIds;
    private String asstactType;
    private List<Long> asstactIds;
    private List<Long> currencyIds;
    /**
     * Stored as given. Nothing here compares startDate with stopDate or fills in either one.
     */
    private Date startDate;
    private Date stopDate;
    private String billScope;
    private boolean isdetail;
    private boolean notShowZero;
    private boolean notShowNull;
    /**
     * This is a separate flag. Setting it does not change notShowZero or notShowNull, and setting
     * either of those does not change it.
     */
    private boolean notShowNullAndZero;
    private boolean showMainCurrency;
    private boolean containsPrepaid;
    private boolean onlyContainsAmount;
    private Map<Long, Map<Long, Date>> closeInfoMap;
    /**
     * Set on its own and not computed here from closeInfoMap, so the caller must keep it
     * consistent with the dates in that map.
     */
    private Date minCloseDate;

    public SumRptParam() {
    }

    public boolean isApSys() {
        return apSys;
    }

    public void setApSys(boolean apSys) {
        this.apSys = apSys;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Long> getAsstactIds() {
        return asstactIds;
    }

    public void setAsstactIds(List<Long> asstactIds) {
        this.asstactIds = asstactIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public void setBillScope(String billScope) {
        this.billScope = billScope;
    }

    public void setIsdetail(boolean isdetail) {
        this.isdetail = isdetail;
    }

    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public void setNotShowNull(boolean notShowNull) {
        this.notShowNull = notShowNull;
    }

    public void setNotShowNullAndZero(boolean notShowNullAndZero) {
        this.notShowNullAndZero = notShowNullAndZero;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }

    public void setContainsPrepaid(boolean containsPrepaid) {
        this.containsPrepaid = containsPrepaid;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        this.onlyContainsAmount = onlyContainsAmount;
    }

    public void setCloseInfoMap(Map<Long, Map<Long, Date>> closeInfoMap) {
        this.closeInfoMap = closeInfoMap;
    }

    public void setMinCloseDate(Date minCloseDate) {
        this.minCloseDate = minCloseDate;
    }
}
