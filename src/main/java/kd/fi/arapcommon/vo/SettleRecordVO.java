/*
 * Mutable record holder that computes nothing itself. The main-prefixed fields name the main bill
 * row, and the list holds one entry object per assistant row. Totals start at zero and
 * exchangeRate at one; ids and texts start null and the three flags start false. totalSettleAmt
 * and localTotalSettleAmt agree with the entries only if whoever fills the record sets them so.
 * The list is created once and handed out live.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A settle record (ap_settlerecord): its header is the main row, its entrys the assistant rows.
 */
public class SettleRecordVO {

    /**
     * The record's own id, apart from mainBillId and mainBillEntryId, which name the main bill
     * row.
     */
    private Long id;
    private Long orgId;
    /**
     * settleType and autoSettleType are separate text fields, both null until set.
     */
    private String settleType;
    /**
     * Null until set; no default date is filled in here.
     */
    private Date settleDate;
    private String settleRela;
    /**
     * These main fields mirror the identifying fields of SettleRecordEntryVO for the main side:
     * bill id, number, row id, entity and settle entry, plus currency.
     */
    private Long mainBillId;
    private String mainBillNo;
    private Long mainBillEntryId;
    private String mainBillEntity;
    private String mainSettleEntry;
    private Long mainCurrencyId;
    /**
     * One rate for the header; each entry keeps its own exchangeRate, which may differ.
     */
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private BigDecimal mainPayableAmt = BigDecimal.ZERO;
    /**
     * Header totals kept apart from the entries; the class never sums the entries' settleAmt
     * values into them.
     */
    private BigDecimal totalSettleAmt = BigDecimal.ZERO;
    private BigDecimal localTotalSettleAmt = BigDecimal.ZERO;
    private BigDecimal swappl = BigDecimal.ZERO;
    private String autoSettleType;
    /**
     * coreBillId and coreBillEntryId stay null when no core bill is set.
     */
    private Long coreBillId;
    private Long coreBillEntryId;
    /**
     * writtenOff and hadWrittenOff are two separate flags, both false until set; the entries carry
     * only hadWrittenOff.
     */
    private boolean writtenOff;
    private boolean hadWrittenOff;
    private boolean voucher;
    /**
     * Created once with the object and never replaced.
     */
    private List<SettleRecordEntryVO> entrys = new ArrayList<>();

    public SettleRecordVO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public String getSettleRela() {
        return settleRela;
    }

    public void setSettleRela(String settleRela) {
        this.settleRela = settleRela;
    }

    public Long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(Long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public String getMainBillNo() {
        return mainBillNo;
    }

    public void setMainBillNo(String mainBillNo) {
        this.mainBillNo = mainBillNo;
    }

    public Long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public void setMainBillEntryId(Long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public String getMainBillEntity() {
        return mainBillEntity;
    }

    public void setMainBillEntity(String mainBillEntity) {
        this.mainBillEntity = mainBillEntity;
    }

    public String getMainSettleEntry() {
        return mainSettleEntry;
    }

    public void setMainSettleEntry(String mainSettleEntry) {
        this.mainSettleEntry = mainSettleEntry;
    }

    public Long getMainCurrencyId() {
        return mainCurrencyId;
    }

    public void setMainCurrencyId(Long mainCurrencyId) {
        this.mainCurrencyId = mainCurrencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }

    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
    }

    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }

    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public BigDecimal getLocalTotalSettleAmt() {
        return localTotalSettleAmt;
    }

    public void setLocalTotalSettleAmt(BigDecimal localTotalSettleAmt) {
        this.localTotalSettleAmt = localTotalSettleAmt;
    }

    public BigDecimal getSwappl() {
        return swappl;
    }

    public void setSwappl(BigDecimal swappl) {
        this.swappl = swappl;
    }

    public String getAutoSettleType() {
        return autoSettleType;
    }

    public void setAutoSettleType(String autoSettleType) {
        this.autoSettleType = autoSettleType;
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

    public boolean isWrittenOff() {
        return writtenOff;
    }

    public void setWrittenOff(boolean writtenOff) {
        this.writtenOff = writtenOff;
    }

    public boolean isHadWrittenOff() {
        return hadWrittenOff;
    }

    public void setHadWrittenOff(boolean hadWrittenOff) {
        this.hadWrittenOff = hadWrittenOff;
    }

    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    /**
     * Returns the live list, not a copy, so callers add entries through it; there is no setter to
     * swap it.
     */
    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }
}
