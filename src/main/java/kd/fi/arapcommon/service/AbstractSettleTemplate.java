package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * Settles the rows of main bills against the rows of assistant bills under one settle relation,
 * saves the settle records and writes the settled amounts back to both sides. Each relation has
 * its own subclass that names its relation and the kinds of bill of its two sides.
 */
public abstract class AbstractSettleTemplate {

    /**
     * The scheme of the settlement in progress.
     */
    protected SettleSchemeVO scheme;

    /**
     * Gives the settle parameter and VO conversion of the main bills; asstSide does the same for
     * the assistant bills.
     */
    private final SettleSide mainSide;

    private final SettleSide asstSide;

    protected AbstractSettleTemplate(SettleSide mainSide, SettleSide asstSide) {
        this.mainSide = mainSide;
        this.asstSide = asstSide;
    }

    /**
     * Settles the open rows of the main bills against those of the assistant bills, and updates those bills.
     */
    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        // Must be set before conversion: getMainListVO and getAsstListVO write the settle
        // parameters into it.
        this.scheme = scheme;
        List<BillSettleVO> mainList = getMainListVO(mains);
        List<BillSettleVO> asstList = getAsstListVO(assts);
        settleByVO(mainList, asstList, scheme, settleType);
        // the caller keeps working with its bills: they get the settled amounts too
        SettleSide.moveSettled(mains, mainList);
        SettleSide.moveSettled(assts, asstList);
    }

    /**
     * Settles rows that were already turned into settle VOs; the new records' ids go to the scheme.
     */
    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        // Marks the scheme as settling. unSettle passes a fresh scheme instead, so the amounts are
        // given back.
        scheme.setSettle(true);
        scheme.setSettleRelation(getSettleRelation());
        List<SettleRecordVO> records = CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
        // When nothing pairs, nothing is saved and no bill is written back.
        if (!records.isEmpty()) {
            // Records are saved before the write-back. Their ids are added to those already in the
            // scheme, so one scheme can collect several runs.
            scheme.getRecordPks().addAll(CommonSettleServiceHelper.saveSettleRecord(CommonSettleServiceHelper.converVO2Dyn(records, false), false));
            dispose(records, scheme);
        }
    }

    /**
     * Writes the amounts of the given settle records back to their bills and deletes the records; red
     * records (already reversed by red copies) are kept.
     */
    public void unSettle(DynamicObject[] settleRecords, UnSettleParam param) {
        List<SettleRecordVO> records = new ArrayList<>(settleRecords.length);
        List<Object> ids = new ArrayList<>(settleRecords.length);
        for (DynamicObject record : settleRecords) {
            records.add(CommonSettleServiceHelper.converDyn2VO(record));
            ids.add(record.getPkValue());
        }
        // a scheme that does not settle: the amounts are given back
        dispose(records, new SettleSchemeVO());
        // Red records are still written back, but they are not deleted.
        if (!param.isRedSettleRecord()) {
            DeleteServiceHelper.delete("ap_settlerecord", ids.toArray());
        }
    }

    private void dispose(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        // The main side goes first. Then the entries of all records go to the assistant side as
        // one list.
        SettleSide.disposeMain(records, scheme);
        List<SettleRecordEntryVO> entries = new ArrayList<>();
        for (SettleRecordVO record : records) {
            entries.addAll(record.getEntrys());
        }
        disposeAsstBill(entries, scheme);
    }

    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // The first bill's org decides the settle parameter for all bills of the call. With no
        // bills, the scheme keeps its current value.
        if (mains.length > 0) {
            scheme.setSettleEntryParam(mainSide.settleParam(mains[0].getLong("org.id")));
        }
        return mainSide.getListVO(mains, scheme.getSettleEntryParam(), scheme);
    }

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        if (assts.length > 0) {
            scheme.setAsstSettleEntryParam(asstSide.settleParam(assts[0].getLong("org.id")));
        }
        return asstSide.getListVO(assts, scheme.getAsstSettleEntryParam(), scheme);
    }

    /**
     * Writes the settled amounts back to the assistant bills.
     */
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Overridable; dispose always writes assistant amounts through this method.
        SettleSide.disposeAsst(entryList, scheme);
    }

    protected abstract String getSettleRelation();
}
