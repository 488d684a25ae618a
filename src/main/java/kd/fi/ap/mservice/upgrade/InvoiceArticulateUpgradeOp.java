/*
 * Adds match records for payables that carry invoice rows but have no match entries yet. After the
 * operation's transaction, endOperationTransaction collects each affected payable and its
 * invoices, checks both sides of t_ap_invoicematchentry for existing links, and passes the
 * unlinked payables to upgrade. upgrade reads the payable headers, the non-zero detail invoiced
 * amounts, the invoice-row used amounts, and the invoice headers and entries. It then pairs each
 * payable's positive and negative detail rows with each other first, and links what remains to
 * invoice entries. Finally it batch-inserts headers into t_ap_invoicematchrecord and entries into
 * t_ap_invoicematchentry. Remaining amounts are written back into the shared row maps as they are
 * consumed.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * 为关联了发票但尚未生成核销记录的应付单补充核销记录
 *
 */
public class InvoiceArticulateUpgradeOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the invoice-row invoice id, bill status and source bill type so
     * endOperationTransaction can read them from the data entities without another query.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("inventry.invid");
        fieldKeys.add("billstatus");
        fieldKeys.add("sourcebilltype");
    }

    /**
     * Runs after the operation's transaction, so it sees the entities as saved. It returns without
     * a query when no entity has invoice rows.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // Holds payable ids and invoice ids together in one set, because either kind may show up
        // in the bill-id columns of existing match entries.
        Set<Long> allBillIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invEntry = dataEntity.getDynamicObjectCollection("inventry");
            // Only bills that have invoice rows are candidates. Their invoices are looked up too:
            // a match entry records the invoice, not the payable, in its bill id.
            if (!invEntry.isEmpty()) {
                allBillIds.add(dataEntity.getLong("id"));
                for (DynamicObject invRow : invEntry) {
                    allBillIds.add(invRow.getLong("invid"));
                }
            }
        }
        // Returns early here, which also keeps the IN lists below from being empty.
        if (allBillIds.isEmpty()) {
            return;
        }

        // 已生成关联关系的应付单
        Set<Long> hasArticulateFinApIds = new HashSet<>(32);
        // 已生成关联关系的发票
        Set<Long> hasArticulateInvIds = new HashSet<>(32);

        // The IN list is built from Long ids, of the payables and of their invoices. allBillIds is
        // known to be non-empty here, so the list is never empty.
        String finApMainSql = "select fbillid,fbilltype from t_ap_invoicematchentry where fbillid in (" + StringUtils.join(allBillIds.toArray(), ",") + ");";
        // Scans the main side of existing match entries. A payable or invoice that appears here is
        // treated as already linked.
        DataSet apFinMainDataSet = DB.queryDataSet("query_match_record_entry", DBRouteConst.AP, finApMainSql);
        try {
            for (Row row : apFinMainDataSet) {
                // Only the type ap_finapbill counts as a payable. Any other bill type on the row
                // is recorded as an invoice id.
                if ("ap_finapbill".equals(row.getString("fbilltype"))) {
                    hasArticulateFinApIds.add(row.getLong("fbillid"));
                } else {
                    hasArticulateInvIds.add(row.getLong("fbillid"));
                }
            }
        } finally {
            apFinMainDataSet.close();
        }
        // Scans the assistant side too, since a bill can be linked as either party. Both sides
        // feed the same two sets.
        String finApAssSql = "select fassbillid,fassbilltype from t_ap_invoicematchentry where fassbillid in (" + StringUtils.join(allBillIds.toArray(), ",") + ");";
        DataSet apFinAssDataSet = DB.queryDataSet("query_match_record_entry", DBRouteConst.AP, finApAssSql);
        try {
            for (Row row : apFinAssDataSet) {
                if ("ap_finapbill".equals(row.getString("fassbilltype"))) {
                    hasArticulateFinApIds.add(row.getLong("fassbillid"));
                } else {
                    hasArticulateInvIds.add(row.getLong("fassbillid"));
                }
            }
        } finally {
            apFinAssDataSet.close();
        }

        // 需要修正的应付单
        Set<Long> needUpgradeFinApIds = new HashSet<>(16);

        // Second pass over the entities, now filtered against the link sets built from the two
        // queries.
        for (DynamicObject dataEntity : dataEntities) {
            long finApBillId = dataEntity.getLong("id");
            // Skips payables created from an invoice, payables in status A, and payables already
            // named in any match entry. An entity with no invoice rows passes this test, but its
            // empty loop leaves isNeedUpgrade true.
            if ("ap_invoice".equals(dataEntity.getString("sourcebilltype"))
                    || "A".equals(dataEntity.getString("billstatus"))
                    || hasArticulateFinApIds.contains(finApBillId)) {
                // 发票生成的应付、暂存状态的单据及已有关联关系的应付单无需修正
                continue;
            }

            DynamicObjectCollection invEntry = dataEntity.getDynamicObjectCollection("inventry");
            // One already-linked invoice on any row excludes the whole payable. For example, with
            // rows for invoices 11 and 12 where only 12 is linked, the payable is still skipped.
            boolean isNeedUpgrade = true;
            for (DynamicObject invRow : invEntry) {
                if (hasArticulateInvIds.contains(invRow.getLong("invid"))) {
                    isNeedUpgrade = false;
                    break;
                }
            }
            if (isNeedUpgrade) {
                needUpgradeFinApIds.add(finApBillId);
            }
        }

        // Called even when the set is empty; upgrade returns at once in that case.
        upgrade(needUpgradeFinApIds);
    }

    /**
     * Invoice header rows keyed by invoice id. As an instance field it keeps its entries across
     * calls to upgrade on the same plug-in object, and upgrade queries only the invoices not yet
     * held here.
     */
    private final Map<Long, Map<String, Object>> invoiceDataMap = new HashMap<>(64);
    /**
     * Invoice entry rows keyed by invoice id. Their frelatedamt values are overwritten with what
     * remains after matching, so a later payable that uses the same invoice only sees the amount
     * left over.
     */
    private final Map<Long, List<Map<String, Object>>>  invoiceEntryDataMap = new HashMap<>(64);

    /**
     * Builds and inserts match records for the given payable ids. An id is dropped when its header
     * is not found with a non-invoice source, when any detail row has invoiced and uninvoiced
     * amounts of opposite signs, or when it has no invoice rows or no non-zero detail rows.
     */
    public void upgrade(Set<Long> finApBillIds) {
        if (ObjectUtils.isEmpty(finApBillIds)) {
            return;
        }
        // 查询应付单BILL数据
        String queryFinApSql = "select fid,fcurrencyid,fbasecurrencyid,fbillno,forgid from "
                + "t_ap_finapbill where fid in (" + StringUtils.join(finApBillIds.toArray(), ",")
                + ") and fsourcebilltype != 'ap_invoice';";
        // Re-reads the headers from the database and excludes invoice-sourced payables again, so
        // callers other than endOperationTransaction get the same filter.
        DataSet apFinDataSet = DB.queryDataSet("query_ap_fin", DBRouteConst.AP, queryFinApSql);
        Map<Long, Map<String, Object>> finApDataMap = new HashMap<>(finApBillIds.size());
        try {
            for (Row finAp : apFinDataSet) {
                Map<String, Object> finApParamMap = new HashMap<>(8);
                finApParamMap.put("fid", finAp.get("fid"));
                finApParamMap.put("forgid", finAp.get("forgid"));
                finApParamMap.put("fcurrencyid", finAp.get("fcurrencyid"));
                finApParamMap.put("fbasecurrencyid", finAp.get("fbasecurrencyid"));
                finApParamMap.put("fbillno", finAp.get("fbillno"));
                finApDataMap.put(finAp.getLong("fid"), finApParamMap);
            }
        } finally {
            apFinDataSet.close();
        }
        // Nothing remains to match if none of the ids has a qualifying header.
        if (finApDataMap.isEmpty()) {
            return;
        }

        // 查询应付单明细分录的已开票金额数据
        String queryEntrySql = "select fid,fentryid,finvoicedamt,funinvoicedamt from "
                + "t_ap_finapbilldetailentry_e where fid in ("
                + StringUtils.join(finApDataMap.keySet().toArray(), ",") + ") and finvoicedamt != 0;";
        // Only detail rows with a non-zero invoiced amount are loaded. Zero rows can never produce
        // a match entry.
        DataSet apFinDetailDataSet = DB.queryDataSet("query_ap_fin_detail", DBRouteConst.AP, queryEntrySql);
        Map<Long, List<Map<String, Object>>> detailEntryDataMap = new HashMap<>(64);
        try {
            for (Row detailRow : apFinDetailDataSet) {
                Long fid = detailRow.getLong("fid");
                // getOrDefault does not store the new list, so the put below is what registers the
                // list the first time a fid is seen.
                List<Map<String, Object>> detailParams = detailEntryDataMap.getOrDefault(fid, new ArrayList<>(16));
                Map<String, Object> detailParam = new HashMap<>(8);
                detailParam.put("fid", detailRow.get("fid"));
                detailParam.put("fentryid", detailRow.get("fentryid"));
                detailParam.put("finvoicedamt", detailRow.get("finvoicedamt"));
                detailParam.put("funinvoicedamt", detailRow.get("funinvoicedamt"));
                detailParams.add(detailParam);
                detailEntryDataMap.put(fid, detailParams);
            }
        } finally {
            apFinDetailDataSet.close();
        }
        // 去掉已开票金额与未开票金额符号相反的数据
        Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = detailEntryDataMap.entrySet().iterator();
        // Drops any payable that has even one sign-mismatched detail row. It is removed from both
        // maps, so later steps never see it.
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Map<String, Object>>> next = iterator.next();
            Long finApBillId = next.getKey();
            List<Map<String, Object>> detailParams = next.getValue();

            boolean isErrorData = false;
            for (Map<String, Object> detailParam : detailParams) {
                //判断正负情况
                BigDecimal finvoicedamt = (BigDecimal) detailParam.get("finvoicedamt");
                BigDecimal funinvoicedamt = (BigDecimal) detailParam.get("funinvoicedamt");
                // A negative product means opposite signs. For example, invoiced 50 and uninvoiced
                // -20 give -1000, so the payable is dropped. If either amount is 0, the product is
                // 0 and the row is kept.
                if (finvoicedamt.multiply(funinvoicedamt).compareTo(BigDecimal.ZERO) < 0) {
                    isErrorData = true;
                    break;
                }
            }
            if (isErrorData) {
                finApDataMap.remove(finApBillId);
                iterator.remove();
            }
        }
        // Stops if every remaining payable was discarded by the sign check.
        if (finApDataMap.isEmpty()) {
            return;
        }

        // 查询应付单的发票分录数据
        String queryInvEntrySql = "select fid,fentryid,finvid,fusedamt from t_ap_finapbillinventry where fid in ("
                + StringUtils.join(finApDataMap.keySet().toArray(), ",") + ") and fusedamt != 0;";
        // Reads the invoice rows of the surviving payables, keeping only rows with a non-zero used
        // amount. fusedamt is the amount each payable may take from that invoice.
        DataSet apInvEntryDataSet = DB.queryDataSet("query_ap_fin_invEntry", DBRouteConst.AP, queryInvEntrySql);
        Map<Long, List<Map<String, Object>>> invEntryDataMap = new HashMap<>(64);
        Set<Long> invoiceIds = new HashSet<>(16);
        try {
            for (Row invRow : apInvEntryDataSet) {
                Long fid = invRow.getLong("fid");
                List<Map<String, Object>> invParams = invEntryDataMap.getOrDefault(fid, new ArrayList<>(16));
                Map<String, Object> invParam = new HashMap<>(8);
                invParam.put("fentryid", invRow.get("fentryid"));
                invParam.put("finvid", invRow.get("finvid"));
                invParam.put("fusedamt", invRow.get("fusedamt"));
                invParams.add(invParam);
                invEntryDataMap.put(fid, invParams);

                // Collects only the invoices that are not in the cache yet. Cached invoices keep
                // their header and their already-reduced entry amounts.
                if (invoiceDataMap.get(invRow.getLong("finvid")) == null) {
                    invoiceIds.add(invRow.getLong("finvid"));
                }
            }
        } finally {
            apInvEntryDataSet.close();
        }

        // With every invoice already cached, both invoice queries are skipped.
        if (!invoiceIds.isEmpty()) {
            // 发票查一遍
            String queryInvoiceSql = "select fid,fcurrencyid,fbasecurrencyid,fbillno,forgid from "
                    + "t_ap_invoice where fid in (" + StringUtils.join(invoiceIds.toArray(), ",") + ");";
            DataSet invoiceDataSet = DB.queryDataSet("query_invoice", DBRouteConst.AP, queryInvoiceSql);

            try {
                for (Row invoice : invoiceDataSet) {
                    Map<String, Object> invoiceParamMap = new HashMap<>(8);
                    invoiceParamMap.put("fid", invoice.get("fid"));
                    invoiceParamMap.put("forgid", invoice.get("forgid"));
                    invoiceParamMap.put("fcurrencyid", invoice.get("fcurrencyid"));
                    invoiceParamMap.put("fbasecurrencyid", invoice.get("fbasecurrencyid"));
                    invoiceParamMap.put("fbillno", invoice.get("fbillno"));

                    invoiceDataMap.put(invoice.getLong("fid"), invoiceParamMap);
                }
            } finally {
                invoiceDataSet.close();
            }

            // Loads only invoice entries whose related amount is non-zero. An invoice with no such
            // entry gets no list in invoiceEntryDataMap and is skipped during matching.
            String queryInvoiceEntrySql = "select fid,fentryid,frelatedamt,funrelatedamt from "
                    + "t_ap_invoiceentry where fid in (" + StringUtils.join(invoiceIds.toArray(), ",")
                    + ") and frelatedamt != 0;";
            DataSet invoiceEntryDataSet = DB.queryDataSet("query_invoice_entry", DBRouteConst.AP, queryInvoiceEntrySql);
            try {
                for (Row invoiceRow : invoiceEntryDataSet) {
                    Long fid = invoiceRow.getLong("fid");
                    // Appends to the cached list under this invoice id; the put after it registers
                    // a newly created list.
                    List<Map<String, Object>> invoiceEntryParams = invoiceEntryDataMap.getOrDefault(fid, new ArrayList<>(16));
                    Map<String, Object> invoiceEntryParam = new HashMap<>(8);
                    invoiceEntryParam.put("fid", invoiceRow.get("fid"));
                    invoiceEntryParam.put("fentryid", invoiceRow.get("fentryid"));
                    invoiceEntryParam.put("frelatedamt", invoiceRow.get("frelatedamt"));
                    invoiceEntryParam.put("funrelatedamt", invoiceRow.get("funrelatedamt"));
                    invoiceEntryParams.add(invoiceEntryParam);

                    invoiceEntryDataMap.put(fid, invoiceEntryParams);
                }
            } finally {
                invoiceEntryDataSet.close();
            }

        }

        // Collects insert parameters for every payable, so the inserts below run as two batches.
        List<Object[]> recordInsertParams = new ArrayList<>(64);
        List<Object[]> recordEntryInsertParams = new ArrayList<>(64);
        // 依次处理
        for (Map.Entry<Long, Map<String, Object>> entrySet : finApDataMap.entrySet()) {
            Long finApId = entrySet.getKey();
            Map<String, Object> finApParamMap = entrySet.getValue();
            // A payable with no non-zero invoice row has nothing to link.
            if (invEntryDataMap.get(finApId) == null) {
                // 没关联发票
                continue;
            }
            List<Map<String, Object>> detailParams = detailEntryDataMap.get(finApId);
            // This check also guarantees both helper methods a non-empty detail list, which they
            // rely on when they call next() without hasNext().
            if (ObjectUtils.isEmpty(detailParams)) {
                continue;
            }

            // 优先处理自对冲数据
            Tuple<List<Object[]>, List<Object[]>> selfTuple = finApSelfArticulate(finApParamMap, detailParams);
            recordInsertParams.addAll(selfTuple.item1);
            recordEntryInsertParams.addAll(selfTuple.item2);

            List<Map<String, Object>> finApInvEntryParams = invEntryDataMap.get(finApId);
            // 发票与应付关联
            Tuple<List<Object[]>, List<Object[]>> tuple = invoiceArticulateFinAp(finApParamMap, finApInvEntryParams,
                    detailParams, invoiceDataMap, invoiceEntryDataMap);
            recordInsertParams.addAll(tuple.item1);
            recordEntryInsertParams.addAll(tuple.item2);

        }

        // Headers go in before entries, and each entry carries the fid of its header.
        if (!recordInsertParams.isEmpty()) {
            String recordInsertSql = "insert into t_ap_invoicematchrecord(fid,fbillstatus,fwfnumber,fwfseq,fcreatetime,"
                    + "fwriteofftypeid,fcreatorid,forgid) values(?,?,?,?,?,?,?,?);";
            DB.executeBatch(DBRouteConst.AP, recordInsertSql, recordInsertParams);
        }
        // Each entry row fills the 16 columns in the same order as the array built by
        // constructRecordEntrySqlParam.
        if (!recordEntryInsertParams.isEmpty()) {
            String recordEntryInsertSql = "insert into t_ap_invoicematchentry(fid,fentryid,fbilltype,fbillno,fbillid,"
                    + "fbillentryid,fbasecurrencyid,fcurrencyid,fmatchamt,fassbilltype,fassbasecurrencyid,fasscurrencyid,"
                    + "fassbillno,fassbillid,fassmatchamt,fassbillentryid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            DB.executeBatch(DBRouteConst.AP, recordEntryInsertSql, recordEntryInsertParams);
        }

    }

    /**
     * Walks the payable's invoice rows in order and uses a single detail-row cursor across all of
     * them. Amounts consumed by one invoice row are no longer available to the next. Each match
     * step emits one record header and one entry, with the invoice as the main side and the
     * payable as the assistant side.
     */
    private Tuple<List<Object[]>, List<Object[]>> invoiceArticulateFinAp(Map<String, Object> finApParamMap,
                                                                         List<Map<String, Object>> finApInvEntryParams,
                                                                         List<Map<String, Object>> detailParams,
                                                                         Map<Long, Map<String, Object>> invoiceDataMap,
                                                                         Map<Long, List<Map<String, Object>>>  invoiceEntryDataMap) {
        List<Object[]> recordInsertParams = new ArrayList<>(32);
        List<Object[]> recordEntryInsertParams = new ArrayList<>(32);
        Iterator<Map<String, Object>> finApDetailIterator = detailParams.iterator();
        // The detail cursor starts before the invoice loop and is never reset. Once it reaches
        // null, later invoice rows produce no entries.
        Map<String, Object> nowFinApDetailMap = finApDetailIterator.next();

        for (Map<String, Object> finApInvEntryParam : finApInvEntryParams) {
            Long invoiceId = (Long) finApInvEntryParam.get("finvid");
            BigDecimal fUsedAmt = (BigDecimal) finApInvEntryParam.get("fusedamt");
            Map<String, Object> invoiceMap = invoiceDataMap.get(invoiceId);
            List<Map<String, Object>> invoiceEntryMaps = invoiceEntryDataMap.get(invoiceId);
            // An invoice without non-zero entries contributes nothing. Its used amount is not
            // consumed.
            if (invoiceEntryMaps == null) {
                continue;
            }
            Iterator<Map<String, Object>> invoiceEntryIterator = invoiceEntryMaps.iterator();
            // The cached list is never empty, because a list is only created when a row is added
            // to it.
            Map<String, Object> nowInvoiceEntryMap = invoiceEntryIterator.next();
            for (; nowInvoiceEntryMap != null;) {
                //开始循环，根据金额变化情况，判断是否需要进入下一条发票分录或者应付单明细分录
                BigDecimal frelatedamt = (BigDecimal) nowInvoiceEntryMap.get("frelatedamt");
                for (; nowFinApDetailMap != null;) {
                    BigDecimal finvoicedamt = (BigDecimal) nowFinApDetailMap.get("finvoicedamt");
                    // Skips detail rows that the self-offset or an earlier invoice already reduced
                    // to zero.
                    if (finvoicedamt.compareTo(BigDecimal.ZERO) == 0) {
                        nowFinApDetailMap = finApDetailIterator.hasNext() ? finApDetailIterator.next() : null;
                        continue;
                    }
                    BigDecimal invoiceMatchAmount = BigDecimal.ZERO;
                    // Both caps limit a side's amount to the remaining used amount, comparing by
                    // magnitude. The sign of whichever value wins is kept.
                    if (frelatedamt.abs().compareTo(fUsedAmt.abs()) > 0) {
                        invoiceMatchAmount = fUsedAmt;
                    } else {
                        invoiceMatchAmount = frelatedamt;
                    }
                    BigDecimal finApMatchAmount = BigDecimal.ZERO;
                    if (finvoicedamt.abs().compareTo(fUsedAmt.abs()) > 0) {
                        finApMatchAmount = fUsedAmt;
                    } else {
                        finApMatchAmount = finvoicedamt;
                    }
                    // 取小的一方来进行匹配
                    BigDecimal mainInvoiceAmt = invoiceMatchAmount.abs().compareTo(finApMatchAmount.abs()) > 0 ? finApMatchAmount : invoiceMatchAmount;

                    // Each match step gets its own record header, built from the invoice's bill
                    // number and org.
                    Object[] recordInsertParam = constructRecordSqlParam(invoiceMap, 1893667005572058112L);
                    recordInsertParams.add(recordInsertParam);
                    long recordId = (long) recordInsertParam[0];
                    Object[] recordEntrySqlParam = constructRecordEntrySqlParam(invoiceMap, nowInvoiceEntryMap,
                            finApParamMap, nowFinApDetailMap, mainInvoiceAmt, 1893667005572058112L, recordId);
                    recordEntryInsertParams.add(recordEntrySqlParam);
                    // 计算剩余值，用于进入下一个循环判定
                    finvoicedamt = finvoicedamt.subtract(mainInvoiceAmt);
                    frelatedamt = frelatedamt.subtract(mainInvoiceAmt);
                    fUsedAmt = fUsedAmt.subtract(mainInvoiceAmt);
                    // Stores the remaining amount back into the shared detail map, so later
                    // invoice rows start from it.
                    nowFinApDetailMap.put("finvoicedamt", finvoicedamt);

                    if (finvoicedamt.compareTo(BigDecimal.ZERO) == 0) {
                        nowFinApDetailMap = finApDetailIterator.hasNext() ? finApDetailIterator.next() : null;
                    }
                    // Leaves the detail loop once either the entry or the used amount is
                    // exhausted. If only the detail row ran out, the loop continues with the next
                    // detail row.
                    if (frelatedamt.compareTo(BigDecimal.ZERO) == 0 || fUsedAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // 发票分录金额或占用金额已用尽
                        break;
                    }
                }
                // 回写发票分录剩余金额，用尽时进入下一条发票分录
                nowInvoiceEntryMap.put("frelatedamt", frelatedamt);
                // Moves to the next invoice entry only when the current one is exhausted.
                // Otherwise the same entry is reused with its reduced amount.
                nowInvoiceEntryMap = frelatedamt.compareTo(BigDecimal.ZERO) == 0 ?
                        (invoiceEntryIterator.hasNext() ? invoiceEntryIterator.next() : null) : nowInvoiceEntryMap;
                // When the used amount reaches zero or no detail rows remain, processing moves on
                // to the next invoice row of the payable.
                if (fUsedAmt.compareTo(BigDecimal.ZERO) == 0 || nowFinApDetailMap == null) {
                    // 占用金额已尽或应付单明细已遍历完，处理下一条应付单发票分录
                    break;
                }
            }
        }
        return Tuple.create(recordInsertParams, recordEntryInsertParams);
    }

    /**
     * Offsets the payable's positive detail rows against its negative ones within the same bill.
     * All entries go under a single record header, and the leftover amounts are written back into
     * the detail maps for invoice matching.
     */
    private Tuple<List<Object[]>, List<Object[]>> finApSelfArticulate(Map<String, Object> finApParamMap,
                                                                      List<Map<String, Object>> detailParams) {
        List<Object[]> recordInsertParams = new ArrayList<>(32);
        List<Object[]> recordEntryInsertParams = new ArrayList<>(32);

        List<Map<String, Object>> mainDetailParams = new ArrayList<>(16);
        List<Map<String, Object>> asstDetailParams = new ArrayList<>(16);
        // Splits rows by the sign of the invoiced amount. Zero rows fall into neither list.
        for (Map<String, Object> detailParam : detailParams) {
            BigDecimal finvoicedamt = (BigDecimal) detailParam.get("finvoicedamt");
            if (finvoicedamt.compareTo(BigDecimal.ZERO) > 0) {
                mainDetailParams.add(detailParam);
            } else if (finvoicedamt.compareTo(BigDecimal.ZERO) < 0) {
                asstDetailParams.add(detailParam);
            }
        }
        // An offset needs at least one positive and one negative row. Otherwise two empty lists
        // come back and no header is created.
        if (mainDetailParams.isEmpty() || asstDetailParams.isEmpty()) {
            return Tuple.create(recordInsertParams, recordEntryInsertParams);
        }

        // One header per payable for the whole self-offset, built from the payable's own bill
        // number and org.
        Object[] recordInsertParam = constructRecordSqlParam(finApParamMap, 1893666267970144256L);
        recordInsertParams.add(recordInsertParam);
        long recordId = (long) recordInsertParam[0];

        Iterator<Map<String, Object>> iterator = asstDetailParams.iterator();
        // The negative-row cursor is shared across all positive rows. When it runs out, the
        // remaining positive rows pass through unchanged.
        Map<String, Object> nowAsstDetailParam = iterator.next();

        for (Map<String, Object> mainDetailParam : mainDetailParams) {
            BigDecimal mainfinvoicedamt = (BigDecimal) mainDetailParam.get("finvoicedamt");
            for (; nowAsstDetailParam != null;) { // 第一层循环正单，第二层循环负单
                BigDecimal asstfinvoicedamt = (BigDecimal) nowAsstDetailParam.get("finvoicedamt");

                BigDecimal mainMatchAmt;
                // Example: positive rows 100, negative rows -30 and -50. 100 against -30 matches
                // 30, leaving 70. 70 against -50 matches 50, leaving 20 on the positive row, and
                // both negative rows reach 0.
                if (mainfinvoicedamt.abs().compareTo(asstfinvoicedamt.abs()) > 0) {
                    mainMatchAmt = asstfinvoicedamt.negate();
                } else {
                    mainMatchAmt = mainfinvoicedamt;
                }
                //计算剩余值，用于进入下一个循环判定
                mainfinvoicedamt = mainfinvoicedamt.subtract(mainMatchAmt);
                asstfinvoicedamt = asstfinvoicedamt.add(mainMatchAmt);

                Object[] recordEntrySqlParam = constructRecordEntrySqlParam(finApParamMap, mainDetailParam,
                        finApParamMap, nowAsstDetailParam, mainMatchAmt, 1893666267970144256L, recordId);
                recordEntryInsertParams.add(recordEntrySqlParam);

                // Writes the reduced negative amount back so the next positive row continues from
                // it.
                nowAsstDetailParam.put("finvoicedamt", asstfinvoicedamt);
                if (asstfinvoicedamt.compareTo(BigDecimal.ZERO) == 0) {
                    nowAsstDetailParam = iterator.hasNext() ? iterator.next() : null;
                }
                if (mainfinvoicedamt.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
            }
            // Saves the positive row's remainder, 20 in the example, for the later invoice
            // matching.
            mainDetailParam.put("finvoicedamt", mainfinvoicedamt);
        }

        return Tuple.create(recordInsertParams, recordEntryInsertParams);
    }

    /**
     * Builds the 8 values for a t_ap_invoicematchrecord insert, in the column order of the SQL in
     * upgrade, from a main bill's number and org.
     */
    private Object[] constructRecordSqlParam(Map<String, Object> mainParam, long writeOffTypeId) {
        Object[] recordInsertParam = new Object[8];
        // The record id and the fwfseq value come from two separate genGlobalLongId calls, so they
        // differ.
        recordInsertParam[0] = DB.genGlobalLongId();
        recordInsertParam[1] = "C";
        recordInsertParam[2] = mainParam.get("fbillno");
        recordInsertParam[3] = DB.genGlobalLongId();
        recordInsertParam[4] = new Date(System.currentTimeMillis());
        recordInsertParam[5] = writeOffTypeId;
        recordInsertParam[6] = RequestContext.get().getCurrUserId();
        recordInsertParam[7] = mainParam.get("forgid");
        return recordInsertParam;
    }

    /**
     * Builds the 16 values for a t_ap_invoicematchentry insert. The main side comes from mainParam
     * and mainEntryParam, the assistant side from asstParam and asstEntryParam.
     */
    private Object[] constructRecordEntrySqlParam(Map<String, Object> mainParam, Map<String, Object> mainEntryParam,
                                                  Map<String, Object> asstParam, Map<String, Object> asstEntryParam,
                                                  BigDecimal matchAmt, long writeOffTypeId, long recordId) {
        Object[] param = new Object[16];
        param[0] = recordId;
        param[1] = DB.genGlobalLongId();

        // The write-off type chooses the main bill type and the sign on the assistant side. With
        // the id used by finApSelfArticulate, a match of 30 stores 30 as the main amount and -30
        // as the assistant amount.
        if (1893666267970144256L == writeOffTypeId) {
            // 应付单自对冲：辅单核销金额取反
            param[2] = "ap_finapbill";
            param[14] = matchAmt.negate();
        } else {
            // 发票与应付关联：辅单核销金额与主单一致
            param[2] = "ap_invoice";
            param[14] = matchAmt;
        }

        param[3] = mainParam.get("fbillno");
        param[4] = mainParam.get("fid");
        param[5] = mainEntryParam.get("fentryid");

        param[6] = mainParam.get("fbasecurrencyid");
        param[7] = mainParam.get("fcurrencyid");
        param[8] = matchAmt;

        // The assistant side is always a payable, whichever write-off type is used.
        param[9] = "ap_finapbill";
        param[10] = asstParam.get("fbasecurrencyid");
        param[11] = asstParam.get("fcurrencyid");
        param[12] = asstParam.get("fbillno");
        param[13] = asstParam.get("fid");
        param[15] = asstEntryParam.get("fentryid");
        return param;
    }
}
