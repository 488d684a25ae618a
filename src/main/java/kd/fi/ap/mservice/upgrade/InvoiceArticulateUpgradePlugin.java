/*
 * Runs after an upgrade SQL script to build invoice match data for payable bills. It returns
 * success without changing anything when the payable module reports not initialised, or when
 * t_ap_invoicematchrecord already holds rows. Otherwise it collects distinct bill ids from invoice
 * entries that have an invoice and a nonzero used amount, and hands them to
 * InvoiceArticulateUpgradeOp in batches inside one required transaction.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

public class InvoiceArticulateUpgradePlugin implements IUpgradeService {
    /**
     * A flush happens only once the set exceeds this value, so each full batch holds 5001 ids.
     */
    private static final int UPGRADE_BILL_NUMBER = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String existRecordSql = "select count(fid) as count from t_ap_invoicematchrecord;";
        DataSet recordDataSet = DB.queryDataSet("query_ap_match_record", DBRouteConst.AP, existRecordSql);
        try {
            // Even one existing match record makes the plugin return success without touching any
            // data.
            if (recordDataSet.next().getInteger("count") != 0) {
                Map<String, Object> resultMap = new HashMap<>(4);
                resultMap.put("info",
                        "There is already a matching record and data upgrade is not supported. Please specify a tracking number to upgrade!");
                resultMap.put("success", Boolean.TRUE);
                return new UpgradeResult(resultMap);
            }
        } finally {
            recordDataSet.close();
        }

        String log = "";
        // On any exception the whole transaction is marked for rollback and the stack trace
        // becomes the log, while the result below still reports success true.
        try (TXHandle txHandle = TX.required()) {
            try {
                upgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                log = ArApHelper.getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    private void upgrade() {

        // 查询有发票的应付单
        String queryInvEntrySql = "select fid from t_ap_finapbillinventry where finvid != 0 and fusedamt != 0;";
        DataSet invEntryDataSet = DB.queryDataSet("query_ap_match_record", DBRouteConst.AP, queryInvEntrySql);
        try {
            // With no qualifying entries the op object is never created.
            if (!invEntryDataSet.hasNext()) {
                return;
            }
            InvoiceArticulateUpgradeOp upgradeOp = new InvoiceArticulateUpgradeOp();
            Set<Long> allFinApBillIds = new HashSet<>(64);
            // Rows come one per invoice entry, so a bill can appear many times. The set keeps each
            // id once within a batch, but an id that shows up again after a flush is sent in a
            // later batch as well.
            for (Row invRow : invEntryDataSet) {
                allFinApBillIds.add(invRow.getLong("fid"));
                if (allFinApBillIds.size() > UPGRADE_BILL_NUMBER) {
                    upgradeOp.upgrade(allFinApBillIds);
                    allFinApBillIds.clear();
                }
            }
            // Flushes the remainder: 12000 distinct ids give batches of 5001, 5001 and 1998.
            if (!allFinApBillIds.isEmpty()) {
                upgradeOp.upgrade(allFinApBillIds);
                allFinApBillIds.clear();
            }
        } finally {
            invEntryDataSet.close();
        }
    }

}
