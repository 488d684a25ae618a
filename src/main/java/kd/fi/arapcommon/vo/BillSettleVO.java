package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One settle-able row of a bill. unsettleAmt is the row's open amount (its sign is the row's),
 * settleAmt what this settlement takes from it, payableAmt the row's total. sourceBillIds and
 * sourceEntryIds are the rows it was converted from; matchFieldValues pair rows for a match service.
 */
public class BillSettleVO {

    private Long billId;
    private String billNo;
    private Long entryId;
    private int entrySeq;
    private String billEntity;
    private String settleEntry;
    private Long billTypeId;
    private Long orgId;
    private String asstActType;
    private Long asstActId;
    private Long currencyId;
    private Long baseCurrencyId;
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private BigDecimal payableAmt = BigDecimal.ZERO;
    private BigDecimal unsettleAmt = BigDecimal.ZERO;
    private BigDecimal settleAmt = BigDecimal.ZERO;
    private BigDecimal localSettleAmt = BigDecimal.ZERO;
    private Date bizDate;
    private Long coreBillId;
    private Long coreBillEntryId;
    private Set<Long> sourceBillIds = new HashSet<>();
    private Set<Long> sourceEntryIds = new HashSet<>();
    private Map<String, Object> matchFieldValues = new HashMap<>();

    public BillSettleVO() {
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(String settleEntry) {
        this.settleEntry = settleEntry;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public Long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(Long asstActId) {
        this.asstActId = asstActId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(Long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public BigDecimal getUnsettleAmt() {
        return unsettleAmt;
    }

    public void setUnsettleAmt(BigDecimal unsettleAmt) {
        this.unsettleAmt = unsettleAmt;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getLocalSettleAmt() {
        return localSettleAmt;
    }

    public void setLocalSettleAmt(BigDecimal localSettleAmt) {
        this.localSettleAmt = localSettleAmt;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public Set<Long> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(Set<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public Set<Long> getSourceEntryIds() {
        return sourceEntryIds;
    }

    public void setSourceEntryIds(Set<Long> sourceEntryIds) {
        this.sourceEntryIds = sourceEntryIds;
    }

    public Map<String, Object> getMatchFieldValues() {
        return matchFieldValues;
    }

    public void setMatchFieldValues(Map<String, Object> matchFieldValues) {
        this.matchFieldValues = matchFieldValues;
    }
}
