/*
 * Carries the choices of one aging-report run to AcctageDataPlugin, which finds it in the query's
 * custom parameters under this class's name. The plugin filters the source by the org, currency
 * and counterparty lists and the query date. It selects the compare-date field under its alias,
 * then puts each row into the first group whose day range holds the row's age.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.report.acctage.AcctageGroup;

/**
 * Parameters of the aging report. compareDateField is the date the age is counted from, compareDateAlias its column name.
 */
public class AcctageParam {

    /**
     * Always applied as an org in-filter by SumRptDataPlugin.addFilters; currencies, counterparty
     * type and counterparty ids are applied only when not empty.
     */
    private List<Long> orgIds;
    private List<Long> currencyIds;
    private String asstactType;
    /**
     * Counterparty ids, passed to addFilters as its asstactIds.
     */
    private List<Long> asstactPks;
    private Set<String> entities;
    private String entryName;
    /**
     * Upper bound of bizdate and the date ages are counted to: a row's age is
     * DateUtils.getDiffDays of this date and the row's compare date.
     */
    private Date queryDate;
    private String paymentType;
    private List<Long> paymentTypePks;
    private List filters;
    private boolean hyperLinkClick;
    private boolean recoverHistoryData;
    private boolean showLocalAmt;
    private boolean showByBill;
    private boolean containsUnaudit;
    private boolean onlyContainsAmount;
    private String compareDateField;
    private String compareDateAlias;
    private DynamicObjectCollection billTypes;
    /**
     * Checked in list order and the first match wins. With groups 0 to 30 and 31 to null, an age
     * of 45 lands in the second. An age that fits no group leaves agegroup null.
     */
    private List<AcctageGroup> groups;

    public AcctageParam() {
    }

    /**
     * Both are set at once because setupQuery selects the field under the alias, and handleRow
     * removes the column by that same alias.
     */
    public void setCompareDateField(String compareDateField, String compareDateAlias) {
        this.compareDateField = compareDateField;
        this.compareDateAlias = compareDateAlias;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Long> getAsstactPks() {
        return asstactPks;
    }

    public void setAsstactPks(List<Long> asstactPks) {
        this.asstactPks = asstactPks;
    }

    public void setEntities(Set<String> entities) {
        this.entities = entities;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPaymentTypePks(List<Long> paymentTypePks) {
        this.paymentTypePks = paymentTypePks;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public void setHyperLinkClick(boolean hyperLinkClick) {
        this.hyperLinkClick = hyperLinkClick;
    }

    public void setRecoverHistoryData(boolean recoverHistoryData) {
        this.recoverHistoryData = recoverHistoryData;
    }

    public void setShowLocalAmt(boolean showLocalAmt) {
        this.showLocalAmt = showLocalAmt;
    }

    public void setShowByBill(boolean showByBill) {
        this.showByBill = showByBill;
    }

    public void setContainsUnaudit(boolean containsUnaudit) {
        this.containsUnaudit = containsUnaudit;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        this.onlyContainsAmount = onlyContainsAmount;
    }

    public String getCompareDateField() {
        return compareDateField;
    }

    public String getCompareDateAlias() {
        return compareDateAlias;
    }

    public void setBillTypes(DynamicObjectCollection billTypes) {
        this.billTypes = billTypes;
    }

    public List<AcctageGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AcctageGroup> groups) {
        this.groups = groups;
    }
}
