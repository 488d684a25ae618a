package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataLayerTest {

    private static DynamicObject newApBill(String billNo, int... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        bill.set("billno", billNo);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        for (int amount : amounts) {
            rows.addNew().set("unsettleamt", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static long count(String sql) {
        DataSet ds = DB.queryDataSet("test", new DBRoute("fi"), sql);
        return ds.next().getLong("CNT");
    }

    @Test
    public void billWithEntriesIsSavedAndLoadedBackWithTypedDefaults() {
        DynamicObject bill = newApBill("SAVE-1", 10, 20);
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");

        assertEquals("SAVE-1", loaded.getString("billno"));
        DynamicObjectCollection rows = loaded.getDynamicObjectCollection("detailentry");
        assertEquals(2, rows.size());
        assertNotEquals(0L, rows.get(0).getLong("id"));
        assertEquals(0, new BigDecimal(20).compareTo(rows.get(1).getBigDecimal("unsettleamt")));
        assertEquals(BigDecimal.ZERO, rows.get(1).getBigDecimal("e_invoicedamt"));
        assertEquals(BigDecimal.ZERO, loaded.getBigDecimal("pricetaxtotal"));
        assertEquals("", loaded.getString("billstatus"));
        assertEquals(0L, loaded.getLong("sourcebillid"));
        assertFalse(loaded.getBoolean("istaxdeduction"));
        assertNull(loaded.getDate("bizdate"));
        assertNull(loaded.getDynamicObject("org"));
        assertEquals(0L, loaded.getLong("org.id"));
    }

    @Test
    public void filtersReachEntriesReferencesAndBooleans() {
        DynamicObject small = newApBill("FLT-1", 5, 6);
        DynamicObject big = newApBill("FLT-2", 5, 80);
        big.set("istaxdeduction", 1);
        SaveServiceHelper.save(new DynamicObject[]{big});
        List<Object> ids = new ArrayList<>();
        ids.add(small.getPkValue());
        ids.add(big.getPkValue());
        QFilter mine = new QFilter("id", "in", ids);

        DynamicObject[] byEntry = BusinessDataServiceHelper.load("ap_finapbill", "id",
                new QFilter[]{mine, new QFilter("detailentry.unsettleamt", ">", 50)});
        assertEquals(1, byEntry.length);
        assertEquals("FLT-2", byEntry[0].getString("billno"));
        assertEquals(2, byEntry[0].getDynamicObjectCollection("detailentry").size());

        DynamicObject[] byBool = BusinessDataServiceHelper.load("ap_finapbill", "id",
                new QFilter[]{mine, new QFilter("istaxdeduction", "=", '1')});
        assertEquals(1, byBool.length);
        assertEquals(big.getPkValue(), byBool[0].getPkValue());

        DynamicObject partType = BusinessDataServiceHelper.newDynamicObject("bd_paymenttype");
        partType.set("ispartpayment", Boolean.TRUE);
        DynamicObject wholeType = BusinessDataServiceHelper.newDynamicObject("bd_paymenttype");
        SaveServiceHelper.save(new DynamicObject[]{partType, wholeType});
        DynamicObject partPaid = BusinessDataServiceHelper.newDynamicObject("ap_paidbill");
        partPaid.set("paymenttype", partType.getPkValue());
        DynamicObject wholePaid = BusinessDataServiceHelper.newDynamicObject("ap_paidbill");
        wholePaid.set("paymenttype", wholeType);
        SaveServiceHelper.save(new DynamicObject[]{partPaid, wholePaid});

        DynamicObjectCollection byRef = QueryServiceHelper.query("ap_paidbill", "id,paymenttype", new QFilter[]{
                new QFilter("id", "in", new Object[]{partPaid.getPkValue(), wholePaid.getPkValue()}),
                new QFilter("paymenttype.ispartpayment", "=", '1')});
        assertEquals(1, byRef.size());
        assertEquals(partPaid.getLong("id"), byRef.get(0).getLong("id"));
        assertEquals(partType.getLong("id"), byRef.get(0).getLong("paymenttype"));
    }

    @Test
    public void queryOnAnEntryFieldGivesOneRowPerMatchingRow() {
        DynamicObject bill = newApBill("QRY-1", 1, 30, 40);
        DynamicObjectCollection rows = QueryServiceHelper.query("ap_finapbill", "billno,detailentry.unsettleamt",
                new QFilter[]{new QFilter("id", "=", bill.getPkValue()), new QFilter("detailentry.unsettleamt", ">=", 30)});

        assertEquals(2, rows.size());
        assertEquals("QRY-1", rows.get(0).getString("billno"));
        assertEquals(0, new BigDecimal(30).compareTo(rows.get(0).getBigDecimal("detailentry.unsettleamt")));
        assertEquals(0, new BigDecimal(40).compareTo(rows.get(1).getBigDecimal("detailentry.unsettleamt")));
    }

    @Test
    public void rowsRemovedInMemoryAreDeletedBySave() {
        DynamicObject bill = newApBill("DEL-1", 1, 2, 3);
        DynamicObject loaded = BusinessDataServiceHelper.load("ap_finapbill", "id,unsettleamt",
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())})[0];
        loaded.getDynamicObjectCollection("detailentry").remove(1);
        SaveServiceHelper.save(new DynamicObject[]{loaded});

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill")
                .getDynamicObjectCollection("detailentry");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal(3).compareTo(rows.get(1).getBigDecimal("unsettleamt")));
        assertEquals(2L, count("select count(*) as cnt from t_ap_finapbilldetailentry where fid = " + bill.getPkValue()));
    }

    @Test
    public void ifNotExistsInsertsOnce() {
        String sql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FKEY = 'dataLayerTest') "
                + "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (77001,'true','dataLayerTest','test');";
        DB.execute(new DBRoute("fi"), sql);
        DB.execute(new DBRoute("fi"), sql);

        assertEquals(1L, count("select count(*) as cnt from t_ap_stdconfig where fkey = 'dataLayerTest'"));
        assertEquals("true", QueryServiceHelper.queryOne("ap_stdconfig", "value",
                new QFilter[]{new QFilter("key", "=", "dataLayerTest")}).getString("value"));
    }

    @Test
    public void requiredTransactionRollsBackWhenMarkedAndCommitsOtherwise() {
        try (TXHandle tx = TX.required("test")) {
            newApBill("TX-ROLLBACK", 1);
            try (TXHandle inner = TX.required()) {
                inner.markRollback();
            }
        }
        try (TXHandle tx = TX.required("test")) {
            newApBill("TX-COMMIT", 1);
        }

        assertFalse(QueryServiceHelper.exists("ap_finapbill", new QFilter[]{new QFilter("billno", "=", "TX-ROLLBACK")}));
        assertEquals(0L, count("select count(*) as cnt from t_ap_finapbilldetailentry e join t_ap_finapbill b"
                + " on b.fid = e.fid where b.fbillno = 'TX-ROLLBACK'"));
        assertTrue(QueryServiceHelper.exists("ap_finapbill", new QFilter[]{new QFilter("billno", "=", "TX-COMMIT")}));
    }
}
