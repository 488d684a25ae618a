/*
 * Pairs the open rows of main bills with those of assistant bills into settle records, and moves
 * records between VO form and the ap_settlerecord entity. settle, settleSelf and
 * diffCurrencySettle all run pair. pair changes the VOs in place: each pairing lowers both rows'
 * open amounts and raises their settled amounts, so later pairings and the caller see only what is
 * left. converVO2Dyn and saveSettleRecord turn the records into saved entities, and converDyn2VO
 * reads saved ones back, as AbstractSettleTemplate.unSettle does.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Pairs settle VOs of the main and assistant sides into settle records, and converts and saves
 * those records.
 */
public class CommonSettleServiceHelper {

    /**
     * Header fields first, then entry fields under the entry. prefix; it names the fields
     * converDyn2VO reads, such as mainpayableamt and entry.localsettleamt.
     */
    private static final String SETTLE_RECORD_SELECTOR = "id,org,settletype,settledate,settlerelation,mainbillid,mainbillno,"
            + "mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,"
            + "autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,iswrittenoff,"
            + "hadwrittenoff,isvoucher,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,"
            + "entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,"
            + "entry.payableamt,entry.localsettleamt";

    /**
     * Saves every record in one call, then reads each primary key after the save;
     * AbstractSettleTemplate adds these keys to the scheme's record keys.
     */
    public static List<Object> saveSettleRecord(DynamicObject[] settleRecords, boolean isRed) {
        SaveServiceHelper.save(settleRecords);
        List<Object> ids = new ArrayList<>(settleRecords.length);
        for (DynamicObject record : settleRecords) {
            ids.add(record.getPkValue());
        }
        return ids;
    }

    /**
     * Pairs each main row with the assistant rows in order: rows of the same kind of bill, or an obligation
     * and a settlement of the other direction, pair a positive with a negative row, others rows of the same
     * sign; same currency unless the scheme settles across
     * currencies; same counterparty when both have the same kind; with onlyByBotp only rows of linked
     * bills. A pairing settles the smaller open amount; each main row that pairs gives one record.
     */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // The scheme decides whether currencies may differ, so with isDiffCurrencySettle set this
        // acts like diffCurrencySettle.
        return pair(mainList, asstList, scheme, settleType, scheme.isDiffCurrencySettle());
    }

    /**
     * Red against blue rows: settle's sign rule for bills of one kind.
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Same path as settle; the red-against-blue rule comes from canPair, which asks for
        // opposite signs whenever both rows have the same bill entity.
        return settle(mainList, asstList, scheme, settleType);
    }

    /**
     * Settles across currencies: the smaller local amount, turned back into each row's currency.
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Takes the cross-currency branch whatever the scheme's flag says.
        return pair(mainList, asstList, scheme, settleType, true);
    }

    /**
     * Runs each main row against every assistant row in list order, so earlier assistant rows are
     * used up first. A main row keeps pairing until its open amount reaches zero, after which
     * canPair rejects it.
     */
    private static List<SettleRecordVO> pair(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType, boolean diffCurrency) {
        // a row on both sides (self settlement of the same bills) is one VO, so its open amount is taken once
        Map<String, BillSettleVO> mainRows = new HashMap<>(mainList.size());
        for (BillSettleVO main : mainList) {
            // Key is the bill entity with the entry id appended, e.g. entity ap_finapbill and
            // entry 7 give ap_finapbill7.
            mainRows.put(main.getBillEntity() + main.getEntryId(), main);
        }
        List<SettleRecordVO> records = new ArrayList<>();
        for (BillSettleVO main : mainList) {
            SettleRecordVO record = null;
            for (BillSettleVO row : asstList) {
                // If the lookup returns the main row itself, canPair rejects the pair: one entity
                // asks for opposite signs, and a row always has its own sign.
                BillSettleVO asst = mainRows.getOrDefault(row.getBillEntity() + row.getEntryId(), row);
                if (!canPair(main, asst, scheme, diffCurrency)) {
                    continue;
                }
                // Same-currency case: both sides settle the smaller absolute open amount, e.g.
                // main 100 and assistant -30 give 30.
                BigDecimal mainAmt = main.getUnsettleAmt().abs().min(asst.getUnsettleAmt().abs());
                BigDecimal asstAmt = mainAmt;
                if (diffCurrency) {
                    // Cross-currency case: compare in local money, open amount times rate, and
                    // take the smaller. Convert it back per side at two decimals, capped at that
                    // side's open amount. Example: main 100 at rate 7 (700) and assistant 80 at
                    // rate 1 (80) give local 80, so main 80/7 = 11.43 and assistant 80.00.
                    BigDecimal local = main.getUnsettleAmt().multiply(main.getExchangeRate()).abs()
                            .min(asst.getUnsettleAmt().multiply(asst.getExchangeRate()).abs());
                    mainAmt = local.divide(main.getExchangeRate(), 2, RoundingMode.HALF_UP).min(main.getUnsettleAmt().abs());
                    asstAmt = local.divide(asst.getExchangeRate(), 2, RoundingMode.HALF_UP).min(asst.getUnsettleAmt().abs());
                }
                // take gives each amount its own row's sign; these signed amounts are what the
                // record stores.
                mainAmt = take(main, mainAmt);
                asstAmt = take(asst, asstAmt);
                // The record is created only at a main row's first successful pairing, so a main
                // row that pairs with nothing yields no record.
                if (record == null) {
                    record = newRecord(main, scheme, settleType);
                    records.add(record);
                }
                record.setTotalSettleAmt(record.getTotalSettleAmt().add(mainAmt));
                // The local total adds the main row's signed amount times the main rate, not
                // rounded here.
                record.setLocalTotalSettleAmt(record.getLocalTotalSettleAmt().add(mainAmt.multiply(main.getExchangeRate())));
                SettleRecordEntryVO entry = new SettleRecordEntryVO();
                entry.setBillId(asst.getBillId());
                entry.setBillNo(asst.getBillNo());
                entry.setBillEntryId(asst.getEntryId());
                entry.setBillEntity(asst.getBillEntity());
                entry.setSettleEntry(asst.getSettleEntry());
                entry.setCurrencyId(asst.getCurrencyId());
                entry.setExchangeRate(asst.getExchangeRate());
                entry.setPayableAmt(asst.getPayableAmt());
                entry.setSettleAmt(asstAmt);
                // The entry's local amount uses the assistant row's own rate, so across currencies
                // the two sides' local amounts can differ.
                entry.setLocalSettleAmt(asstAmt.multiply(asst.getExchangeRate()));
                record.getEntrys().add(entry);
            }
        }
        return records;
    }

    private static boolean canPair(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme, boolean diffCurrency) {
        int mainSign = main.getUnsettleAmt().signum();
        int asstSign = asst.getUnsettleAmt().signum();
        // SettleSide.of is looked up only for rows of different entities, because the or stops on
        // equal entities.
        boolean opposite = main.getBillEntity().equals(asst.getBillEntity())
                || SettleSide.of(main.getBillEntity()).offsetsOppositeSigns(SettleSide.of(asst.getBillEntity()));
        // Example: a payable with 100 open and one with -20 open have the same entity, so they
        // pass the sign rule. When the counterparty types differ, the counterparty ids are not
        // compared at all.
        return mainSign != 0 && asstSign != 0 && (opposite ? mainSign != asstSign : mainSign == asstSign)
                && (diffCurrency || Objects.equals(main.getCurrencyId(), asst.getCurrencyId()))
                && (!Objects.equals(main.getAsstActType(), asst.getAsstActType()) || Objects.equals(main.getAsstActId(), asst.getAsstActId()))
                && (!scheme.isOnlyByBotp() || asst.getSourceBillIds().contains(main.getBillId()) || main.getSourceBillIds().contains(asst.getBillId()));
    }

    /**
     * Takes the amount, with the row's sign, from the row's open amount; returns the signed amount.
     */
    private static BigDecimal take(BillSettleVO row, BigDecimal amount) {
        // Example: open -50 and amount 20 give signed -20, leaving open -30 and adding -20 to
        // settled; the open amount moves toward zero whatever its sign.
        BigDecimal signed = row.getUnsettleAmt().signum() < 0 ? amount.negate() : amount;
        row.setUnsettleAmt(row.getUnsettleAmt().subtract(signed));
        row.setSettleAmt(row.getSettleAmt().add(signed));
        return signed;
    }

    private static SettleRecordVO newRecord(BillSettleVO main, SettleSchemeVO scheme, String settleType) {
        SettleRecordVO record = new SettleRecordVO();
        record.setOrgId(main.getOrgId());
        record.setSettleType(settleType);
        // Without a settle date in the scheme, the record takes the current time.
        record.setSettleDate(scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate());
        // Relation put on the scheme by AbstractSettleTemplate.settleByVO before it calls settle.
        record.setSettleRela(scheme.getSettleRelation());
        record.setMainBillId(main.getBillId());
        record.setMainBillNo(main.getBillNo());
        record.setMainBillEntryId(main.getEntryId());
        record.setMainBillEntity(main.getBillEntity());
        record.setMainSettleEntry(main.getSettleEntry());
        record.setMainCurrencyId(main.getCurrencyId());
        record.setExchangeRate(main.getExchangeRate());
        record.setMainPayableAmt(main.getPayableAmt());
        // "1": settled along the links of a conversion
        record.setAutoSettleType(scheme.isOnlyByBotp() ? "1" : "0");
        return record;
    }

    /**
     * Builds one new ap_settlerecord per VO in list order, each with status C and one entry row
     * per entry VO. An id is copied only when the VO or entry VO has one.
     */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> recordList, boolean isRed) {
        DynamicObject[] records = new DynamicObject[recordList.size()];
        for (int i = 0; i < records.length; i++) {
            SettleRecordVO vo = recordList.get(i);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
            if (vo.getId() != null) {
                record.set("id", vo.getId());
            }
            record.set("billstatus", "C");
            record.set("org", vo.getOrgId());
            record.set("settletype", vo.getSettleType());
            record.set("settledate", vo.getSettleDate());
            record.set("settlerelation", vo.getSettleRela());
            record.set("mainbillid", vo.getMainBillId());
            record.set("mainbillno", vo.getMainBillNo());
            record.set("mainbillentryid", vo.getMainBillEntryId());
            // The main entity fills both mainbilltype and billentity; SettleRecordQueryHelper
            // matches main bills on billentity, and converDyn2VO reads it back from there.
            record.set("mainbilltype", vo.getMainBillEntity());
            record.set("billentity", vo.getMainBillEntity());
            record.set("settleentry", vo.getMainSettleEntry());
            record.set("maincurrency", vo.getMainCurrencyId());
            record.set("exchangerate", vo.getExchangeRate());
            record.set("mainpayableamt", vo.getMainPayableAmt());
            record.set("totalsettleamt", vo.getTotalSettleAmt());
            record.set("localtotalsettleamt", vo.getLocalTotalSettleAmt());
            record.set("swappl", vo.getSwappl());
            record.set("autosettletype", vo.getAutoSettleType());
            record.set("corebillid", vo.getCoreBillId());
            record.set("corebillentryid", vo.getCoreBillEntryId());
            // With isRed every record is marked written off, whatever the VO says.
            record.set("iswrittenoff", isRed || vo.isWrittenOff());
            record.set("hadwrittenoff", vo.isHadWrittenOff());
            record.set("isvoucher", vo.isVoucher());
            for (SettleRecordEntryVO entryVO : vo.getEntrys()) {
                DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
                if (entryVO.getId() != null) {
                    entry.set("id", entryVO.getId());
                }
                // The entry entity likewise fills both billtype and e_billentity; the
                // assistant-side queries and converDyn2VO use e_billentity.
                entry.set("billtype", entryVO.getBillEntity());
                entry.set("e_billentity", entryVO.getBillEntity());
                entry.set("billid", entryVO.getBillId());
                entry.set("billentryid", entryVO.getBillEntryId());
                entry.set("e_settleentry", entryVO.getSettleEntry());
                entry.set("currency", entryVO.getCurrencyId());
                entry.set("e_exchangerate", entryVO.getExchangeRate());
                entry.set("payableamt", entryVO.getPayableAmt());
                entry.set("settleamt", entryVO.getSettleAmt());
                entry.set("localsettleamt", entryVO.getLocalSettleAmt());
                entry.set("e_swappl", entryVO.getSwappl());
                entry.set("e_hadwrittenoff", entryVO.isHadWrittenOff());
            }
            records[i] = record;
        }
        return records;
    }

    /**
     * References are read through their .id (org.id, maincurrency.id, currency.id), and the main
     * entity comes from billentity, not mainbilltype.
     */
    public static SettleRecordVO converDyn2VO(DynamicObject settleRecord) {
        SettleRecordVO vo = new SettleRecordVO();
        vo.setId(settleRecord.getLong("id"));
        vo.setOrgId(settleRecord.getLong("org.id"));
        vo.setSettleType(settleRecord.getString("settletype"));
        vo.setSettleDate(settleRecord.getDate("settledate"));
        vo.setSettleRela(settleRecord.getString("settlerelation"));
        vo.setMainBillId(settleRecord.getLong("mainbillid"));
        vo.setMainBillNo(settleRecord.getString("mainbillno"));
        vo.setMainBillEntryId(settleRecord.getLong("mainbillentryid"));
        vo.setMainBillEntity(settleRecord.getString("billentity"));
        vo.setMainSettleEntry(settleRecord.getString("settleentry"));
        vo.setMainCurrencyId(settleRecord.getLong("maincurrency.id"));
        vo.setExchangeRate(settleRecord.getBigDecimal("exchangerate"));
        vo.setMainPayableAmt(settleRecord.getBigDecimal("mainpayableamt"));
        vo.setTotalSettleAmt(settleRecord.getBigDecimal("totalsettleamt"));
        vo.setLocalTotalSettleAmt(settleRecord.getBigDecimal("localtotalsettleamt"));
        vo.setSwappl(settleRecord.getBigDecimal("swappl"));
        vo.setAutoSettleType(settleRecord.getString("autosettletype"));
        vo.setCoreBillId(settleRecord.getLong("corebillid"));
        vo.setCoreBillEntryId(settleRecord.getLong("corebillentryid"));
        vo.setWrittenOff(settleRecord.getBoolean("iswrittenoff"));
        vo.setHadWrittenOff(settleRecord.getBoolean("hadwrittenoff"));
        vo.setVoucher(settleRecord.getBoolean("isvoucher"));
        for (DynamicObject entry : settleRecord.getDynamicObjectCollection("entry")) {
            SettleRecordEntryVO entryVO = new SettleRecordEntryVO();
            entryVO.setId(entry.getLong("id"));
            entryVO.setBillId(entry.getLong("billid"));
            entryVO.setBillEntryId(entry.getLong("billentryid"));
            entryVO.setBillEntity(entry.getString("e_billentity"));
            entryVO.setSettleEntry(entry.getString("e_settleentry"));
            entryVO.setCurrencyId(entry.getLong("currency.id"));
            entryVO.setExchangeRate(entry.getBigDecimal("e_exchangerate"));
            entryVO.setPayableAmt(entry.getBigDecimal("payableamt"));
            entryVO.setSettleAmt(entry.getBigDecimal("settleamt"));
            entryVO.setLocalSettleAmt(entry.getBigDecimal("localsettleamt"));
            entryVO.setSwappl(entry.getBigDecimal("e_swappl"));
            entryVO.setHadWrittenOff(entry.getBoolean("e_hadwrittenoff"));
            vo.getEntrys().add(entryVO);
        }
        return vo;
    }

    /**
     * Whether settle records are always reversed by red copies instead of being deleted (ap_stdconfig
     * key isRedAllSettleRecord).
     */
    public static boolean isRedAllSettleRecord() {
        // Only the text true, in any letter case, turns it on; any other value, or none, leaves it
        // off.
        return "true".equalsIgnoreCase(StdConfig.get("isRedAllSettleRecord"));
    }

    public static String getSettleRecordSelector() {
        return SETTLE_RECORD_SELECTOR;
    }
}
