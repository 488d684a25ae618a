package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * Settles the rows of main bills against the rows of assistant bills under one settle relation,
 * saves the settle records and writes the settled amounts back to both sides. Each relation has
 * its own subclass that names its relation and how its sides are read and written back.
 */
public abstract class AbstractSettleTemplate {

    /**
     * The scheme of the settlement in progress.
     */
    protected SettleSchemeVO scheme;

    /**
     * Settles the open rows of the main bills against those of the assistant bills.
     */
    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Settles rows that were already turned into settle VOs.
     */
    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the amounts of the given settle records back to their bills and removes the records
     * (or reverses them with red copies).
     */
    public void unSettle(DynamicObject[] settleRecords, UnSettleParam param) {
        throw new UnsupportedOperationException();
    }

    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        throw new UnsupportedOperationException();
    }

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the settled amounts back to the assistant bills.
     */
    public abstract void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();
}
