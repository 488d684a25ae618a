package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BotpService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * The settle-able rows of one kind of bill: entry, open, settled and total amount fields of its rows
 * (and of its plan rows, chosen when the org's settle parameter is not 1), and the header's open total;
 * payables and receivables also name their rows' locked and unlocked amounts.
 * Settled amounts are written back to the stored bills: the row's open amount goes down and its settled
 * amount up (its unlocked amount: what is not locked, within the open amount), the same amount is spread
 * over the other kind of rows, and the header total is recomputed.
 */
public enum SettleSide {

    /**
     * Each field list keeps a fixed order: entry, open, settled, total, locked, unlocked. shift
     * only recomputes the unlocked amount when all six are present.
     */
    FIN_AP(true, true, "unsettleamount", "detailentry,unsettleamt,settledamt,e_pricetaxtotal,lockedamt,unlockamt",
            "planentity,unplansettleamt,plansettledamt,planpricetax,planlockedamt,unplanlockamt"),
    FIN_AR(true, false, "unsettleamount", "entry,e_unsettleamt,e_settledamt,e_recamount,e_lockedamt,e_unlockamt",
            "planentity,unplansettleamt,plansettledamt,planpricetax,planlockedamt,unplanlockamt"),
    /**
     * Without plan rows, rows(...) always returns the entry fields.
     */
    PAY(false, true, null, "entry,e_unsettledamt,e_settledamt,e_payableamt", null),
    REC(false, false, null, "entry,e_unsettledamt,e_settledamt,e_receivableamt", null),
    CLEARING(false, true, null, "entryentity,unsettleamt,settledamt,e_amount", null);

    /** An obligation (payable, receivable) rather than a settlement (payment, receipt, clearing). */
    private final boolean obligation;
    /** Flowing out (payable, payment, clearing) rather than in (receivable, receipt). */
    private final boolean out;
    private final String headOpen;
    private final String[] rows;
    private final String[] planRows;

    SettleSide(boolean obligation, boolean out, String headOpen, String rows, String planRows) {
        this.obligation = obligation;
        this.out = out;
        this.headOpen = headOpen;
        this.rows = rows.split(",");
        this.planRows = planRows == null ? null : planRows.split(",");
    }

    /**
     * Any name not listed here, including a misspelled one, falls through to CLEARING.
     */
    public static SettleSide of(String entity) {
        switch (entity) {
            case "ap_finapbill":
                return FIN_AP;
            case "ar_finarbill":
                return FIN_AR;
            case "cas_paybill":
            case "ap_paidbill":
                return PAY;
            case "cas_recbill":
                return REC;
            default:
                return CLEARING;
        }
    }

    /**
     * Whether rows of this side and of the other offset with opposite signs: an obligation against a
     * settlement of the other direction (receivable vs payment, payable vs receipt).
     */
    public boolean offsetsOppositeSigns(SettleSide other) {
        // For example, receivable vs payment, payable vs receipt and receivable vs clearing give
        // true. Payable vs payment gives false.
        return obligation != other.obligation && out != other.out;
    }

    /**
     * The org's settle parameter for this kind of bill.
     */
    public int settleParam(long orgId) {
        // Only payables and receivables read an org parameter. Every other side uses 1 and so
        // always uses its entry rows.
        return this == FIN_AP ? ArApHelper.getApSettleParam(orgId) : this == FIN_AR ? ArApHelper.getArSettleParam(orgId) : 1;
    }

    /**
     * The row entry and its open, settled and total amount fields under the settle parameter.
     */
    public String[] rows(int settleParam) {
        // Returns the array the constant holds, so callers can tell plan rows from entry rows by
        // reference.
        return settleParam == 1 || planRows == null ? rows : planRows;
    }

    /**
     * A VO for each row with an open amount. With onlyByBotp the VO carries the bills its row came from.
     */
    public List<BillSettleVO> getListVO(DynamicObject[] bills, int settleParam, SettleSchemeVO scheme) {
        String[] fields = rows(settleParam);
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String entity = bill.getDynamicObjectType().getName();
            Set<Long> sources = new HashSet<>();
            List<DynamicObject> links = new ArrayList<>();
            if (scheme.isOnlyByBotp()) {
                links = BotpService.links(true, entity, Collections.singletonList(bill.getLong("id")));
                addSourceIds(bill, sources);
            }
            String asstActType = bill.getString("asstacttype");
            for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                BigDecimal open = row.getBigDecimal(fields[1]);
                // Fully settled rows yield no VO.
                if (open.signum() == 0) {
                    continue;
                }
                BillSettleVO vo = new BillSettleVO();
                vo.setBillId(bill.getLong("id"));
                vo.setBillNo(bill.getString("billno"));
                vo.setEntryId(row.getLong("id"));
                vo.setBillEntity(entity);
                vo.setSettleEntry(fields[0]);
                vo.setOrgId(bill.getLong("org.id"));
                vo.setAsstActType(asstActType == null || asstActType.isEmpty()
                        ? bill.getDynamicObjectType().findProperty("asstact").getRefEntity() : asstActType);
                vo.setAsstActId(bill.getLong("asstact.id"));
                vo.setCurrencyId(bill.getLong("currency.id"));
                BigDecimal rate = bill.getBigDecimal("exchangerate");
                // A zero rate is taken as 1 so that amounts converted with it are not zeroed.
                vo.setExchangeRate(rate.signum() == 0 ? BigDecimal.ONE : rate);
                vo.setPayableAmt(row.getBigDecimal(fields[3]));
                vo.setUnsettleAmt(open);
                // The header's source ids go to the VO of every row of the bill.
                vo.getSourceBillIds().addAll(sources);
                for (DynamicObject link : links) {
                    // links name the row pushed to (0: the whole bill); plan rows take every link of their bill
                    if (link.getLong("tgtentryid") == 0L || link.getLong("tgtentryid") == vo.getEntryId() || fields != rows) {
                        vo.getSourceBillIds().add(link.getLong("srcbillid"));
                    }
                }
                if (scheme.isOnlyByBotp()) {
                    addSourceIds(row, vo.getSourceBillIds());
                }
                list.add(vo);
            }
        }
        return list;
    }

    private static void addSourceIds(DynamicObject obj, Set<Long> ids) {
        for (String field : new String[]{"sourcebillid", "e_sourcebillid"}) {
            if (obj.containsProperty(field)) {
                ids.add(obj.getLong(field));
            }
        }
    }

    /**
     * Keeps only the rows named in the detail params; a row given with assignAmt settles at most its amount.
     */
    public void processByDetailParam(DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        // settleModel is used as the settle parameter and picks entry or plan rows.
        String[] fields = rows(settleModel);
        for (DynamicObject bill : bills) {
            Iterator<DynamicObject> it = bill.getDynamicObjectCollection(fields[0]).iterator();
            while (it.hasNext()) {
                DynamicObject row = it.next();
                SettleDetailParam detail = null;
                // When several params name the same row, the last one wins.
                for (SettleDetailParam candidate : details) {
                    if (candidate.getBillId() == bill.getLong("id") && candidate.getEntryId() == row.getLong("id")) {
                        detail = candidate;
                    }
                }
                if (detail == null) {
                    // Rows that no param names are dropped from the loaded bill, so later steps on
                    // these objects see only the named rows.
                    it.remove();
                } else if (detail.isAssignAmt() && detail.getSettleAmt().abs().compareTo(row.getBigDecimal(fields[1]).abs()) < 0) {
                    row.set(fields[1], detail.getSettleAmt());
                }
            }
        }
    }

    /**
     * Writes the records' amounts back to their main rows: settled when the scheme settles, else undone.
     */
    public static void disposeMain(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        List<Object[]> moves = new ArrayList<>(records.size());
        for (SettleRecordVO record : records) {
            moves.add(new Object[]{record.getMainBillEntity(), record.getMainBillId(), record.getMainSettleEntry(), record.getMainBillEntryId(), record.getTotalSettleAmt()});
        }
        // Undoing writes the negated amount, which moves it back from settled to open.
        writeBack(moves, scheme.isSettle());
    }

    /**
     * Writes the entries' amounts back to their assistant rows.
     */
    public static void disposeAsst(List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        List<Object[]> moves = new ArrayList<>(entries.size());
        for (SettleRecordEntryVO entryVO : entries) {
            moves.add(new Object[]{entryVO.getBillEntity(), entryVO.getBillId(), entryVO.getSettleEntry(), entryVO.getBillEntryId(), entryVO.getSettleAmt()});
        }
        // Undoing writes the negated amount, which moves it back from settled to open.
        writeBack(moves, scheme.isSettle());
    }

    private static void writeBack(List<Object[]> moves, boolean settle) {
        // Grouping by entity and then by bill id loads and saves each entity once and keeps the
        // moves' order.
        Map<String, Map<Long, List<Object[]>>> byBill = new LinkedHashMap<>();
        for (Object[] move : moves) {
            byBill.computeIfAbsent((String) move[0], k -> new LinkedHashMap<>()).computeIfAbsent((Long) move[1], k -> new ArrayList<>()).add(move);
        }
        for (Map.Entry<String, Map<Long, List<Object[]>>> entityMoves : byBill.entrySet()) {
            SettleSide side = of(entityMoves.getKey());
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityMoves.getKey(), "", new QFilter[]{new QFilter("id", "in", entityMoves.getValue().keySet())});
            for (DynamicObject bill : bills) {
                for (Object[] move : entityMoves.getValue().get(bill.getLong("id"))) {
                    // Moves for one bill apply in order, and each one recomputes the header total.
                    side.move(bill, (String) move[2], (Long) move[3], settle ? (BigDecimal) move[4] : ((BigDecimal) move[4]).negate());
                }
            }
            SaveServiceHelper.save(bills);
        }
    }

    /**
     * Moves what the VOs' rows settled in the caller's bills too, as the write-back does in the stored ones.
     */
    public static void moveSettled(DynamicObject[] bills, List<BillSettleVO> vos) {
        for (BillSettleVO vo : vos) {
            for (DynamicObject bill : bills) {
                // Zero amounts are skipped. The match needs both id and entity name, because ids
                // of different entities may be equal.
                if (vo.getSettleAmt().signum() != 0 && bill.getLong("id") == vo.getBillId()
                        && bill.getDynamicObjectType().getName().equals(vo.getBillEntity())) {
                    of(vo.getBillEntity()).move(bill, vo.getSettleEntry(), vo.getEntryId(), vo.getSettleAmt());
                }
            }
        }
    }

    /**
     * Takes the amount from the row's open amount into its settled amount and recomputes the header total.
     */
    private void move(DynamicObject bill, String entry, long entryId, BigDecimal amt) {
        // The entry name picks plan or entry rows. Any name other than the plan entry means entry
        // rows.
        String[] fields = planRows != null && planRows[0].equals(entry) ? planRows : rows;
        for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
            if (row.getLong("id") == entryId) {
                shift(row, fields, amt);
            }
        }
        // The same amount is spread over the other kind of rows in collection order, so detail and
        // plan totals stay in step.
        if (planRows != null) {
            String[] other = fields == rows ? planRows : rows;
            for (DynamicObject row : bill.getDynamicObjectCollection(other[0])) {
                // When settling, the cap is the row's open amount. When undoing, the cap is minus
                // its settled amount, so no row goes below zero settled.
                BigDecimal cap = row.getBigDecimal(other[1]).signum() == amt.signum() ? row.getBigDecimal(other[1]) : row.getBigDecimal(other[2]).negate();
                if (amt.signum() != 0 && cap.signum() == amt.signum()) {
                    // For example, 100 spread over rows open 60 and 80 takes 60 from the first and
                    // 40 from the second. If the rows hold less than the amount, the rest is not
                    // spread.
                    BigDecimal part = amt.abs().compareTo(cap.abs()) <= 0 ? amt : cap;
                    shift(row, other, part);
                    amt = amt.subtract(part);
                }
            }
        }
        if (headOpen != null) {
            BigDecimal open = BigDecimal.ZERO;
            // The header open total always sums the entry rows, even when plan rows were the ones
            // moved.
            for (DynamicObject row : bill.getDynamicObjectCollection(rows[0])) {
                open = open.add(row.getBigDecimal(rows[1]));
            }
            bill.set(headOpen, open);
        }
    }

    private static void shift(DynamicObject row, String[] fields, BigDecimal amt) {
        row.set(fields[1], row.getBigDecimal(fields[1]).subtract(amt));
        row.set(fields[2], row.getBigDecimal(fields[2]).add(amt));
        // By magnitude in the row's own direction (a red row mirrors a blue one): what of the row's total
        // (open plus settled) is not locked, at most its open amount, not below 0.
        BigDecimal total = row.getBigDecimal(fields[1]).add(row.getBigDecimal(fields[2]));
        BigDecimal sign = BigDecimal.valueOf(total.signum());
        // Only the six-field sides carry locked amounts. A zero total or a zero move leaves the
        // unlocked amount as it is.
        if (fields.length > 5 && sign.signum() != 0 && amt.signum() != 0) {
            // For example, open 40, settled 60 and locked 70 give min(100-70, 40) = 30. The red
            // row (-40, -60, -70) gives -30.
            BigDecimal unlocked = total.subtract(row.getBigDecimal(fields[4])).multiply(sign)
                    .min(row.getBigDecimal(fields[1]).multiply(sign)).max(BigDecimal.ZERO);
            row.set(fields[5], unlocked.multiply(sign));
        }
    }
}
