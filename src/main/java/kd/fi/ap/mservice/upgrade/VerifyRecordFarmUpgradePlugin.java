/*
 * Runs before an upgrade SQL script to fill fverifyintercostamt on payable write-off records after
 * a date cutoff. Unless the payable module reports not initialised, three passes run inside one
 * required transaction. The first pass reads payable bill detail entries with a nonzero verified
 * quantity and updates both record tables by bill and bill entry, choosing the source column by
 * the bill's tax deduction flag. The second pass updates purchase-inbound record headers and the
 * third updates their entries. Each pass buffers ids in sets and flushes them every 10000 to
 * updates carrying a sharding hint built from the same ids.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

public class VerifyRecordFarmUpgradePlugin implements IUpgradeService {

    /**
     * Each pass flushes when its counting set reaches exactly this many distinct ids.
     */
    private static final int MAX_PROCESSNUMBER = 10000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log = "";
        // An exception from any of the three passes rolls back all of them together, puts the
        // stack trace in the log and still returns success true.
        try (TXHandle txHandle = TX.required()) {
            try {
                upgradeVerifyRecords();
            } catch (Exception e) {
                txHandle.markRollback();
                log = getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    public void upgradeVerifyRecords() {
        ///先升级应付单核销记录的fverifyintercostamt：扣税凭证的取fverifylocalamt，非扣税凭证的取flocalverifytaxamt
        /// 需要分批次升级的，单次升级1w行数据
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        List<Object> finDeQueryArgs = new ArrayList<>(2);
        finDeQueryArgs.add(beginDate);
        // Each row yields a bill id, its detail entry id and the bill's deduction flag, which
        // later chooses the source amount column.
        String finSql = "select a.fid,b.fentryid,a.fistaxdeduction from t_ap_finapbill a,t_ap_finapbilldetailentry b "
            +
            "where a.fid = b.fid and fbizdate > ? and b.fverifyquantity != 0";
        DataSet finDeductionSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("fi"), finSql, finDeQueryArgs.toArray());
        Set<Long> finDeductionIds = new HashSet<>(64);
        Set<Long> finDeductionEntryIds = new HashSet<>(64);
        Set<Long> finNoDeductionIds = new HashSet<>(64);
        Set<Long> finNODeductionEntryIds = new HashSet<>(64);
        try {
            for (Row finRow : finDeductionSet) {
                Long finId = finRow.getLong("fid");
                Long finEntryId = finRow.getLong("fentryid");
                String isTaxDeduction = finRow.getString("fistaxdeduction");
                // Only the string "1" counts as deduction; null or any other value goes to the
                // non-deduction sets.
                if ("1".equals(isTaxDeduction)) {
                    finDeductionIds.add(finId);
                    finDeductionEntryIds.add(finEntryId);
                    // The entry-id set decides the flush, because a bill with several entries adds
                    // one bill id but many entry ids. At 10000 entries the bill set can therefore
                    // be smaller.
                    if (finDeductionEntryIds.size() == MAX_PROCESSNUMBER) {
                        updateFinVr(finDeductionIds, finDeductionEntryIds, true);
                        finDeductionIds.clear();
                        finDeductionEntryIds.clear();
                    }
                } else {
                    finNoDeductionIds.add(finId);
                    finNODeductionEntryIds.add(finEntryId);
                    if (finNODeductionEntryIds.size() == MAX_PROCESSNUMBER) {
                        updateFinVr(finNoDeductionIds, finNODeductionEntryIds, false);
                        finNoDeductionIds.clear();
                        finNODeductionEntryIds.clear();
                    }
                }
            }
        } finally {
            finDeductionSet.close();
        }
        // Leftovers are flushed separately for each flag; updateFinVr also returns early when
        // either set is empty.
        if (!finDeductionEntryIds.isEmpty()) {
            updateFinVr(finDeductionIds, finDeductionEntryIds, true);
        }

        if (!finNODeductionEntryIds.isEmpty()) {
            updateFinVr(finNoDeductionIds, finNODeductionEntryIds, false);
        }
        List<Object> purQueryArgs = new ArrayList<>(2);
        purQueryArgs.add(beginDate);
        // The same two arguments serve the header query and the entry query: the date cutoff and
        // the bill type im_purinbill, matched on the header first and on the entry second.
        purQueryArgs.add("im_purinbill");
        Set<Long> mainVrIds = new HashSet<>(64);
        String mainVrsql = "select fid from t_ap_verifyrecord where fverifydate > ? and fbilltype = ?";
        DataSet imMainVrs = DB.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("fi"), mainVrsql, purQueryArgs.toArray());
        // This set is passed empty to the header updates, where updatePurVr ignores entry ids, and
        // is then reused to collect entry ids in the next pass.
        Set<Long> entryIds = new HashSet<>(16);
        try {
            for (Row mainRow : imMainVrs) {
                mainVrIds.add(mainRow.getLong("fid"));
                if (mainVrIds.size() == MAX_PROCESSNUMBER) {
                    updatePurVr(mainVrIds, entryIds, true);
                    mainVrIds.clear();
                }
            }
        } finally {
            imMainVrs.close();
        }
        if (!mainVrIds.isEmpty()) {
            updatePurVr(mainVrIds, entryIds, true);
        }

        String asstVrSql = "select b.fid,b.fentryid from t_ap_verifyrecord a,t_ap_verifyrecordentry b "
            +
            "where a.fid = b.fid and a.fverifydate > ? and b.fbilltype = ?";
        DataSet imAsstVrs = DB.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("fi"), asstVrSql, purQueryArgs.toArray());
        Set<Long> asstVrIds = new HashSet<>(64);
        try {
            for (Row asstRow : imAsstVrs) {
                asstVrIds.add(asstRow.getLong("fid"));
                entryIds.add(asstRow.getLong("fentryid"));
                // Flushing on the header-id count means a batch can carry more than 10000 entry
                // ids when records have several entries. Both sets are cleared together so the
                // headers and entries stay paired.
                if (asstVrIds.size() == MAX_PROCESSNUMBER) {
                    updatePurVr(asstVrIds, entryIds, false);
                    entryIds.clear();
                    asstVrIds.clear();
                }
            }
        } finally {
            imAsstVrs.close();
        }
        if (!asstVrIds.isEmpty()) {
            updatePurVr(asstVrIds, entryIds, false);
        }

    }

    /**
     * isMain picks the table: headers are updated by fid and entries by fentryid, each as a batch
     * of one-parameter statements. In both branches the sharding hint restricts fid to the header
     * ids, which is why the entry branch still needs ids.
     */
    private void updatePurVr(Set<Long> ids, Set<Long> entryIds, boolean isMain) {
        if (ids.size() == 0) {
            return;
        }

        List<Object[]> updateParams = new ArrayList<>(ids.size());
        if (isMain) {
            for (Long id : ids) {
                Object[] param = new Object[1];
                param[0] = id;
                updateParams.add(param);
            }
            try (ShardingHintContext ctx = ShardingHintContext
                .createAndSet("t_ap_verifyrecord", new HintCondition("fid", FilterType.in_range, ids))) {
                String updateSql = "update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fid = ?";
                DB.executeBatch(new DBRoute("fi"), updateSql, updateParams);
            }

        } else {
            for (Long entryId : entryIds) {
                Object[] param = new Object[1];
                param[0] = entryId;
                updateParams.add(param);
            }
            try (ShardingHintContext ctx = ShardingHintContext
                .createAndSet("t_ap_verifyrecordentry", new HintCondition("fid", FilterType.in_range, ids))) {
                // Entries copy fverifyamount, while headers above copy fverifylocalamt.
                String updateSql = "update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fentryid = ?";
                DB.executeBatch(new DBRoute("fi"), updateSql, updateParams);
            }
        }
    }

    /**
     * Builds one set-based update per table with the ids inlined as comma-separated literals. A
     * row changes when its fbillid is in the bill set and its fbillentryid is in the entry set, so
     * any bill id in the batch can pair with any entry id. Deduction copies fverifylocalamt on
     * headers and fverifyamount on entries; non-deduction copies flocalverifytaxamt on both.
     */
    public void updateFinVr(Set<Long> finDeductionIds, Set<Long> finDeductionEntryIds, boolean isDeduction) {
        if (finDeductionIds.size() == 0 || finDeductionEntryIds.size() == 0) {
            return;
        }
        Object[] ids = finDeductionIds.toArray();
        Object[] entryIds = finDeductionEntryIds.toArray();

        String updateSql = "";
        String updateEntrySql = "";
        // The hint narrows the header table by fbillid over these bill ids, and the entry table
        // below gets the same condition.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecord",
            new HintCondition("fbillid", FilterType.in_range, ids))) {
            if (isDeduction) {
                updateSql = new StringBuilder()
                    .append("update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fbillid in(")
                    .append(StringUtils.join(ids, ',')).append(')')
                    .append("and fbillentryid in(").append(StringUtils.join(entryIds, ',')).append(')').toString();
            } else {
                updateSql = new StringBuilder()
                    .append("update t_ap_verifyrecord set fverifyintercostamt=flocalverifytaxamt where  fbillid in(")
                    .append(StringUtils.join(ids, ',')).append(')')
                    .append("and fbillentryid in(").append(StringUtils.join(entryIds, ',')).append(')').toString();
            }
            DB.execute(new DBRoute("fi"), updateSql);

        }
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecordentry",
            new HintCondition("fbillid", FilterType.in_range, ids))) {
            if (isDeduction) {
                updateEntrySql = new StringBuilder()
                    .append("update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fbillid in(")
                    .append(StringUtils.join(ids, ',')).append(')')
                    .append("and fbillentryid in(").append(StringUtils.join(entryIds, ',')).append(')').toString();
            } else {
                updateEntrySql = new StringBuilder()
                    .append("update t_ap_verifyrecordentry set fverifyintercostamt=flocalverifytaxamt where fbillid in(")
                    .append(StringUtils.join(ids, ',')).append(')')
                    .append("and fbillentryid in(").append(StringUtils.join(entryIds, ',')).append(')').toString();
            }
            DB.execute(new DBRoute("fi"), updateEntrySql);
        }

    }

    /**
     * Wraps ArApHelper.getStackTraceMessage, which supplies the log text when the upgrade
     * transaction rolls back.
     */
    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
