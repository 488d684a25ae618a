/*
 * Checks, through SettleServiceFactory, that each relation key settles a pair of its bills. It
 * also checks the rules the settle templates keep: which rows pair and in what order, how amounts
 * compare across currencies, pairing only by botp, and how unSettle writes amounts back. Each bill
 * is saved with one open row and a fresh id from IDS, then settled with the AUTO settle type.
 * Results are read back through records from AutoSettleServiceTest and through reloaded rows.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.AutoSettleServiceTest.records;
import static kd.fi.ap.mservice.Seed.assertAmt;
import static kd.fi.ap.mservice.Seed.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * The settle implementation of each relation key, and the pairing and write-back rules of the settle templates.
 */
public class SettleTemplateTest {

    /**
     * Each bill takes the next value as its id and id * 10 as its row id.
     */
    private static final AtomicLong IDS = new AtomicLong(5600000L);

    /** A saved bill with one open row; the fields after the amount are set on the header. */
    private static DynamicObject bill(String entity, int amount, Object... header) {
        long id = IDS.incrementAndGet();
        DynamicObject bill = Seed.bill(entity, id, header);
        // Every bill gets a billno made from its kind and id, and the same org.
        bill.set("billno", entity + id);
        bill.set("org", 5600000L);
        String[] row = row(entity);
        Seed.row(bill, row[0], "id", id * 10, row[1], amount);
        Seed.save(bill);
        // Returns the bill reloaded from the store, so callers work with the values that were
        // actually saved.
        return load(entity, id);
    }

    /** The entry and open amount field of a kind of bill. */
    static String[] row(String entity) {
        // The entry and open-amount field depend on the kind of bill: ap_finapbill uses
        // detailentry and unsettleamt, ar_finarbill uses entry and e_unsettleamt, cas_ bills and
        // ap_paidbill use entry and e_unsettledamt, and any other kind uses entryentity and
        // unsettleamt.
        if ("ap_finapbill".equals(entity)) {
            return new String[]{"detailentry", "unsettleamt"};
        }
        if ("ar_finarbill".equals(entity)) {
            return new String[]{"entry", "e_unsettleamt"};
        }
        return entity.startsWith("cas_") || "ap_paidbill".equals(entity)
                ? new String[]{"entry", "e_unsettledamt"} : new String[]{"entryentity", "unsettleamt"};
    }

    private static DynamicObjectCollection rows(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        // Reloads by id, so the rows show what the settle wrote back.
        return load(entity, bill.getLong("id")).getDynamicObjectCollection(row(entity)[0]);
    }

    private static SettleSchemeVO settle(String relation, DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        // The caller's scheme is returned after the call, so tests can read what the service
        // stored on it, such as the record pks.
        SettleServiceFactory.getService(relation).settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        return scheme;
    }

    /**
     * Each case gives the key, the main kind, the other kind and the other bill's amount. A main
     * of 100 against 60 (or -60 where both bills are the same kind, or for arpaysettle) should
     * settle 60 and leave 40 open on the main row.
     */
    @ParameterizedTest
    @CsvSource({"appaysettle,ap_finapbill,cas_paybill,60", "apself,ap_finapbill,ap_finapbill,-60", "payself,cas_paybill,cas_paybill,-60",
            "apverify,ap_finapbill,ap_finapbill,-60", "liqsettle,ap_finapbill,ap_liquidationbill,60", "paytrans,ap_finapbill,ap_finapbill,-60",
            "aparsettle,ap_finapbill,ar_finarbill,60", "payrecsettle,cas_paybill,cas_recbill,60", "recpaysettle,cas_recbill,cas_paybill,60",
            "arapsettle,ar_finarbill,ap_finapbill,60", "apwriteoff,ap_finapbill,ap_finapbill,-60", "aprecsettle,ap_finapbill,ar_finarbill,60",
            "apreceivesettle,ap_finapbill,ar_finarbill,60", "transwar,ap_finapbill,ap_finapbill,-60", "arpaysettle,ar_finarbill,cas_paybill,-60",
            "payclearing,ap_paidbill,ap_payclearingbill,60"})
    public void eachRelationSettlesAPairOfItsBills(String relation, String mainEntity, String asstEntity, int asstAmount) {
        DynamicObject main = bill(mainEntity, 100);
        DynamicObject asst = bill(asstEntity, asstAmount);
        SettleSchemeVO scheme = settle(relation, new DynamicObject[]{main}, new DynamicObject[]{asst}, new SettleSchemeVO());

        // Exactly one record with one entry naming the other bill is expected, and its pk must be
        // first in the scheme's record list.
        DynamicObject[] records = records(main.getLong("id"));
        assertEquals(1, records.length);
        assertEquals(records[0].getPkValue(), scheme.getRecordPks().get(0));
        assertEquals(relation, records[0].getString("settlerelation"));
        assertAmt(60, records[0].getBigDecimal("totalsettleamt"));
        assertAmt(40, rows(main).get(0).getBigDecimal(row(mainEntity)[1]));
        assertEquals(1, records[0].getDynamicObjectCollection("entry").size());
        assertEquals(asst.getLong("id"), records[0].getDynamicObjectCollection("entry").get(0).getLong("billid"));
    }

    @Test
    public void rowsPairInOrderBySignCurrencyAndCounterpartyForTheSmallerAmount() {
        // The payable of 100 meets six payments in this order. The red row, the other-currency row
        // and the other-counterparty row are passed over, and p1, p2 and p3 pair in turn for the
        // smaller open amount: 30, then 50, then 20 of p3's 40, which leaves p3 with 20 open.
        DynamicObject ap = bill("ap_finapbill", 100, "asstact", 1L);
        DynamicObject red = bill("cas_paybill", -10, "asstact", 1L);
        DynamicObject otherCurrency = bill("cas_paybill", 10, "asstact", 1L, "currency", 2L);
        DynamicObject otherSupplier = bill("cas_paybill", 10, "asstact", 2L);
        DynamicObject p1 = bill("cas_paybill", 30, "asstact", 1L);
        DynamicObject p2 = bill("cas_paybill", 50, "asstact", 1L);
        DynamicObject p3 = bill("cas_paybill", 40, "asstact", 1L);
        settle("appaysettle", new DynamicObject[]{ap}, new DynamicObject[]{red, otherCurrency, otherSupplier, p1, p2, p3}, new SettleSchemeVO());

        DynamicObjectCollection entries = records(ap.getLong("id"))[0].getDynamicObjectCollection("entry");
        assertEquals(3, entries.size());
        int[] amounts = {30, 50, 20};
        DynamicObject[] pays = {p1, p2, p3};
        for (int i = 0; i < 3; i++) {
            assertEquals(pays[i].getLong("id"), entries.get(i).getLong("billid"));
            assertAmt(amounts[i], entries.get(i).getBigDecimal("settleamt"));
        }
        assertAmt(20, rows(p3).get(0).getBigDecimal("e_unsettledamt"));
        // The payment of another counterparty keeps its full 10 open.
        assertAmt(10, rows(otherSupplier).get(0).getBigDecimal("e_unsettledamt"));

        // bills of one kind pair a positive with a negative row only
        DynamicObject blue = bill("ap_finapbill", 100);
        // Two positive payables of the same kind must not pair, so no record is written.
        settle("apself", new DynamicObject[]{blue}, new DynamicObject[]{bill("ap_finapbill", 50)}, new SettleSchemeVO());
        assertEquals(0, records(blue.getLong("id")).length);

        // a red receivable settles against the payment that refunds it
        DynamicObject ar = bill("ar_finarbill", -80);
        settle("arpaysettle", new DynamicObject[]{ar}, new DynamicObject[]{bill("cas_paybill", 80)}, new SettleSchemeVO());
        // The record total keeps the red receivable's sign, -80, and the receivable row closes to
        // 0.
        assertAmt(-80, records(ar.getLong("id"))[0].getBigDecimal("totalsettleamt"));
        assertAmt(0, rows(ar).get(0).getBigDecimal("e_unsettleamt"));

        // a payment settled against itself takes each row's open amount once
        DynamicObject pay = bill("cas_paybill", 100);
        // Adds a second row of -30; settling the payment against itself pairs its row of 100 with
        // the row of -30 only once, leaving 70 and 0.
        Seed.row(pay, "entry", "e_unsettledamt", -30);
        Seed.save(pay);
        settle("payself", new DynamicObject[]{pay}, new DynamicObject[]{pay}, new SettleSchemeVO());
        assertEquals(1, records(pay.getLong("id")).length);
        assertAmt(70, rows(pay).get(0).getBigDecimal("e_unsettledamt"));
        assertAmt(0, rows(pay).get(1).getBigDecimal("e_unsettledamt"));
    }

    @Test
    public void acrossCurrenciesTheSmallerLocalAmountSettlesAndOnlyByBotpNeedsALink() {
        // At rate 7 the payable's 100 is 700 local and the payment's 350 is 350 local, the smaller
        // side. The payment therefore closes fully, and the record total is 350 / 7 = 50 in the
        // payable's currency.
        DynamicObject ap = bill("ap_finapbill", 100, "currency", 1L, "exchangerate", 7);
        DynamicObject pay = bill("cas_paybill", 350, "currency", 2L, "exchangerate", 1);
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setDiffCurrencySettle(true);
        settle("appaysettle", new DynamicObject[]{ap}, new DynamicObject[]{pay}, scheme);
        assertAmt(50, records(ap.getLong("id"))[0].getBigDecimal("totalsettleamt"));
        assertAmt(0, rows(pay).get(0).getBigDecimal("e_unsettledamt"));

        DynamicObject main = bill("ap_finapbill", 100);
        DynamicObject unlinked = bill("cas_paybill", 30);
        // With onlyByBotp only the payment whose sourcebillid points at the payable pairs; the
        // unlinked one is left out.
        DynamicObject linked = bill("cas_paybill", 20, "sourcebillid", main.getLong("id"));
        scheme = new SettleSchemeVO();
        scheme.setOnlyByBotp(true);
        settle("appaysettle", new DynamicObject[]{main}, new DynamicObject[]{unlinked, linked}, scheme);
        DynamicObjectCollection entries = records(main.getLong("id"))[0].getDynamicObjectCollection("entry");
        assertEquals(1, entries.size());
        assertEquals(linked.getLong("id"), entries.get(0).getLong("billid"));
    }

    @Test
    public void unSettleWritesTheAmountsBackAndDeletesTheRecordUnlessItIsRed() {
        DynamicObject ap = bill("ap_finapbill", 100);
        DynamicObject pay = bill("cas_paybill", 60);
        DynamicObject pay2 = bill("cas_paybill", 30);
        settle("appaysettle", new DynamicObject[]{ap}, new DynamicObject[]{pay}, new SettleSchemeVO());
        // The second settle reloads the payable so that it sees the 40 left after the first one;
        // 100 - 60 - 30 leaves 10.
        settle("appaysettle", new DynamicObject[]{load("ap_finapbill", ap.getLong("id"))}, new DynamicObject[]{pay2}, new SettleSchemeVO());
        DynamicObject[] records = records(ap.getLong("id"));
        assertAmt(10, load("ap_finapbill", ap.getLong("id")).getBigDecimal("unsettleamount"));

        // One record is undone as a red record and stays in the query, while the other is removed,
        // leaving one; both undo their amounts, so the payable returns to 100 and the payments
        // return to their open amounts.
        UnSettleParam red = new UnSettleParam();
        red.setRedSettleRecord(true);
        new ApPaySettleService().unSettle(new DynamicObject[]{records[0]}, red);
        new ApPaySettleService().unSettle(new DynamicObject[]{records[1]}, new UnSettleParam());
        assertEquals(1, records(ap.getLong("id")).length);
        assertAmt(100, load("ap_finapbill", ap.getLong("id")).getBigDecimal("unsettleamount"));
        assertAmt(0, rows(ap).get(0).getBigDecimal("settledamt"));
        assertAmt(60, rows(pay).get(0).getBigDecimal("e_unsettledamt"));
        assertAmt(0, rows(pay2).get(0).getBigDecimal("e_settledamt"));
    }
}
