/*
 * Runs a manual settlement under one relation. The user's main and assist rows are turned into
 * reloaded bills by pick, converted to settle VOs by each side's SettleSide, and passed to the
 * relation's settle template with the MANUAL type. Subclasses only supply the relation and the two
 * entity names through the constructor.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 手动结算：按用户选中的行及金额（整单结算时按行顺序分摊）在一个结算关系下结算。
 */
public abstract class AbstractManualSettleService implements IManualSettleService {

    /**
     * Field names read from a main-side row by position: bill id, entry id, exchange rate and
     * amount to settle, used as indexes 0 to 3 in pick.
     */
    private static final String[] MAIN_ROW = {"id", "entryid", "exchangerate", "curSettleAmt"};
    /**
     * The same four positions under the assist-side field names.
     */
    private static final String[] ASST_ROW = {"asst_id", "asst_entryid", "asst_exchangerate", "asst_cursettleamt"};

    private final String settleRelation;
    private final String mainEntity;
    private final String asstEntity;

    protected AbstractManualSettleService(String settleRelation, String mainEntity, String asstEntity) {
        this.settleRelation = settleRelation;
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
    }

    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        int settleEntryParam = manualParam.getSettleEntryParam();
        // Both sides are built with the same settleEntryParam taken from the caller's param.
        List<BillSettleVO> mainList = SettleSide.of(mainEntity).getListVO(pick(mainEntity, mainRows, MAIN_ROW, manualParam), settleEntryParam, scheme);
        List<BillSettleVO> asstList = SettleSide.of(asstEntity).getListVO(pick(asstEntity, asstRows, ASST_ROW, manualParam), settleEntryParam, scheme);
        // The template is looked up by relation on every call rather than held in a field.
        SettleServiceFactory.getService(settleRelation).settleByVO(mainList, asstList, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Reloads the picked bills and writes the user's amounts into their rows: whole-bill mode spreads each
     * amount over the rows by unlocked amount, otherwise only the picked rows are kept, capped at their open amount.
     */
    private DynamicObject[] pick(String entity, DynamicObject[] rows, String[] rowFields, ManualSettleParam param) {
        // Bill ids are collected in a set so each bill is loaded once, even when several rows
        // belong to it.
        Set<Long> billIds = new HashSet<>(rows.length);
        for (DynamicObject row : rows) {
            billIds.add(row.getLong(rowFields[0]));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", billIds)});
        int settleEntryParam = param.getSettleEntryParam();
        // The entry key, unlocked-amount field and amount field are chosen by entity. Payables and
        // receivables get theirs from the matching get...Key methods for settleEntryParam; any
        // other entity uses entry, with e_unsettledamt as both fields.
        String[] keys = "ap_finapbill".equals(entity)
                ? new String[]{getApEntryKey(settleEntryParam), getApEntryUnLockKey(settleEntryParam), getApEntryAmtKey(settleEntryParam)}
                : "ar_finarbill".equals(entity) ? new String[]{getArEntryKey(settleEntryParam), getArEntryUnLockKey(settleEntryParam), getArEntryAmtKey(settleEntryParam)}
                : new String[]{"entry", "e_unsettledamt", "e_unsettledamt"};
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(keys[0]);
            for (DynamicObject row : rows) {
                // Rows are matched to bills by id. Several rows of one bill each write that bill's
                // exchangerate, so the last of them wins.
                if (row.getLong(rowFields[0]) == bill.getLong("id")) {
                    bill.set("exchangerate", row.getBigDecimal(rowFields[2]));
                    if (param.isTotal()) {
                        BigDecimal curSettleAmt = row.getBigDecimal(rowFields[3]);
                        for (DynamicObject entry : entrys) {
                            BigDecimal unLockAmt = entry.getBigDecimal(keys[1]);
                            // In whole-bill mode the row's amount is spread over the entries in
                            // order, each taking at most its unlocked amount. For example, 150
                            // over unlocked amounts 100, 80 and 40 gives 100, 50, then 0.
                            BigDecimal amt = curSettleAmt.abs().compareTo(unLockAmt.abs()) >= 0 ? unLockAmt : curSettleAmt;
                            entry.set(keys[2], amt);
                            curSettleAmt = curSettleAmt.subtract(amt);
                        }
                    }
                }
            }
        }
        // Otherwise each row becomes a SettleDetailParam of bill id, entry id and amount, and the
        // side's processByDetailParam applies these to the loaded bills.
        if (!param.isTotal()) {
            List<SettleDetailParam> details = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                details.add(new SettleDetailParam(row.getLong(rowFields[0]), row.getLong(rowFields[1]), row.getBigDecimal(rowFields[3]), true));
            }
            SettleSide.of(entity).processByDetailParam(bills, details, settleEntryParam);
        }
        return bills;
    }
}
