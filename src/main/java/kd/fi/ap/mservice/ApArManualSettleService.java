/*
 * Manually settles user-selected payable rows against receivable rows. manualSettle collects the
 * selected bill and entry ids and reloads the bills. It then either runs only self-settlement
 * within each side, or, when settle-self-first or whole-bill is chosen without different-currency
 * settling, self-settles first and reloads. processMain and processAsst then write the chosen
 * amounts onto the reloaded entries, and the rebuilt VO lists go to the ApArSettleService for a
 * manual payable-vs-receivable settle. The SettleSchemeVO built once in manualSettle is shared and
 * changed by the self-settle step, which restores its relation afterwards.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付与应收核销，手动结算。
 */
public class ApArManualSettleService implements IManualSettleService {

    /**
     * Performs the final payable-vs-receivable settle; the second constructor lets a caller supply
     * it.
     */
    private ApArSettleService service;

    public ApArManualSettleService() {
        service = new ApArSettleService();
    }
    public ApArManualSettleService(ApArSettleService service){
        this.service = service;
    }

    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {

        // 1.1 收集选中单据及分录的ID
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        // Each selected row carries its bill id and entry id; the sets drop repeats, so a bill
        // with several selected entries is loaded once.
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        // Receivable rows use asst_-prefixed keys for the same ids.
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        // One scheme serves every step below; settleSelfFirst changes and then restores its
        // settleSelf flag and relation.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setSettleRelation(SettleRelationEnum.APARSETTLE.getValue());

        // 1.2 重新加载应付、应收单据
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        // Bills are read fresh by id; the selected rows supply only ids, amounts and exchange
        // rates.
        DynamicObject[] asstArr = reloadAsstArr(asstBillIdSet);

        // The receivable settle parameter comes from the first receivable bill's org, so all
        // receivable rows are assumed to share that org's parameter. With no receivable picked it
        // stays 0 (unset), and the payable parameter applies.
        scheme.setAsstSettleEntryParam(asstArr.length == 0 ? 0 : ArApHelper.getArSettleParam(asstArr[0].getLong("org.id")));
        // These first VO lists feed only self-settlement; they are rebuilt before the
        // payable-vs-receivable settle.
        List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr,scheme);
        List<BillSettleVO> asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr,scheme);

        //区分操作
        boolean singleSettle = manualParam.isSingleSettle();
        // Single settle only self-settles each side and never settles payables against
        // receivables.
        if(singleSettle){
            //1.自己核销
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }

        boolean bothSettle = manualParam.isSettleSelfFirst() || manualParam.isTotal();
        //2.如果选择了先自身核销或整单核销，且非异币核销，则先自己核销之后，再应付 VS 应收核销
        if(bothSettle && !manualParam.isDiffCurrencySettle()){
            //自己核销
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            //重新加载应付、应收对象
            mainArr = reloadMainArr(mainBillIdSet);
            asstArr = reloadAsstArr(asstBillIdSet);
        }

        //3.应付 VS 应收核销
        // 2 处理核销参数, 界面选中单据的已核销信息存在在入参的BOS对象中。
        processMain(mainArr,mainRows,mainEntryIdSet,manualParam);
        // The receivable side uses the receivable settle parameter when one is set.
        processAsst(asstArr,asstRows,asstEntryIdSet,manualParam,scheme.getAsstSettleEntryParam());

        // 3 执行核销
        mainListVO = FinApBillHandleHelper.getMainListVO(mainArr,scheme);
        asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr,scheme);

        // Runs as a manual settle through ApArSettleService or through the service given to the
        // constructor.
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Writes the user's amounts onto the reloaded payable entries. In whole-bill mode, a row's
     * curSettleAmt is spread over its bill's entries in order, and each entry takes its unlocked
     * amount while the remainder covers it by absolute value. For example, 150 spread over
     * unlocked amounts of 100 and 80 gives 100, then 50, and any later entry gets 0. Otherwise
     * only selected entries stay, and each takes curSettleAmt capped by absolute value at the
     * entry's current amount.
     */
    private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        int settleEntryParam = param.getSettleEntryParam();
        if(param.isTotal()){
            for (DynamicObject main : mainRows) {
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if(id == mainObj.getLong("id")){
                        // The selected row's exchange rate overrides the one on the reloaded bill.
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
                            //选中结算金额大于等于该分录的结算金额
                            if(curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0){
                                //直接返回该分录的结算金额
                                entry.set(getApEntryAmtKey(settleEntryParam),entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                                continue;
                            }
                            //直接返回选择中的结算金额
                            entry.set(getApEntryAmtKey(settleEntryParam),curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }
                    }
                }
            }
        }else{
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                //倒序遍历
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    //选中的分录继续处理, 否则删除这一条
                    if(mainEntryIdSet.contains(entryId)){
                        for (DynamicObject main : mainRows) {
                            if(id == main.getLong("id") && entryId == main.getLong("entryid")){
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // Capped at the entry amount: with 50 unsettled, a request of 70
                                // becomes 50, and a request of 30 stays 30.
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    }else{
                        // Unselected entries are dropped from the in-memory bill, so they take no
                        // part in the settle.
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Mirrors processMain for receivable rows. It reads the asst_-prefixed keys and resolves entry
     * keys with the receivable parameter when that parameter is set and differs from the payable
     * one.
     */
    private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam manualParam, int asstSettleEntryParam) {
        // 应收结算参数已设置且与应付不同时，以应收结算参数为准
        int settleEntryParam = manualParam.getSettleEntryParam();
        // A value of 0 leaves the payable parameter in use.
        if(asstSettleEntryParam != 0) {
            if(settleEntryParam != asstSettleEntryParam) {
                settleEntryParam = asstSettleEntryParam;
            }
        }
        if(manualParam.isTotal()){
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if(id == asstObj.getLong("id")){
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
                            //选中结算金额大于等于该分录的结算金额
                            if(curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0){
                                //直接返回该分录的结算金额
                                entry.set(getArEntryAmtKey(settleEntryParam),entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                                continue;
                            }
                            //直接返回选择中的结算金额
                            entry.set(getArEntryAmtKey(settleEntryParam),curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }
                    }
                }
            }
        }else{
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                //倒序遍历
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
                    //选中的分录继续处理, 否则删除这一条
                    if(asstEntryIdSet.contains(entryId)){
                        for (DynamicObject asst : asstRows) {
                            if(id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")){
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    }else{
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Self-settles positive against negative payables, then positive against negative receivables.
     * It then clears settleSelf and restores the original settle relation on the shared scheme, so
     * the payable-vs-receivable step sees it unchanged. Receivables get a separate scheme only
     * when their parameter is set and differs from the payable one; otherwise the shared scheme
     * itself is passed.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // Saved so it can be put back after the self-settle calls.
        String oldSettleRelation = scheme.getSettleRelation();
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        saveAndCommit(mainPositiveList, mainNegativeList, scheme);

        //应收结算参数和应付不一致的情况
        SettleSchemeVO arSelfSettleSchemeVo = new SettleSchemeVO();
        if(scheme.getAsstSettleEntryParam() != 0 && scheme.getSettleEntryParam() != scheme.getAsstSettleEntryParam()){
            //构建应收的结算参数
            arSelfSettleSchemeVo.setSettle(true);
            arSelfSettleSchemeVo.setManual(true);
            arSelfSettleSchemeVo.setDiffCurrencySettle(scheme.isDiffCurrencySettle());
            arSelfSettleSchemeVo.setSettleEntryParam(scheme.getAsstSettleEntryParam());
            arSelfSettleSchemeVo.setSettleDate(scheme.getSettleDate());
        }else{
            arSelfSettleSchemeVo = scheme;
        }

        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        arSelfSettle(asstPositiveList, asstNegativeList, arSelfSettleSchemeVo);

        scheme.setSettleSelf(false);
        scheme.setSettleRelation(oldSettleRelation);
    }

    private void arSelfSettle(List<BillSettleVO> asstPositiveList, List<BillSettleVO> asstNegativeList, SettleSchemeVO arSelfSettleSchemeVo) {
        // Self-settlement needs at least one positive and one negative bill; if either list is
        // empty, nothing is called.
        if(asstPositiveList.size() > 0 && asstNegativeList.size() > 0){
            // Receivable self-settle runs through settleByVO on the dispatched arself business
            // service.
            DispatchServiceHelper.invokeBizService("fi","ar","arself","settleByVO",
                    new Object[]{asstPositiveList,asstNegativeList,arSelfSettleSchemeVo,SettleTypeEnum.MANUAL.getValue()});
        }
    }

    private void saveAndCommit(List<BillSettleVO> positiveList, List<BillSettleVO> negativeList, SettleSchemeVO scheme){
        // Uses the same both-sides check as for receivables, with the payable self-settle service.
        if(positiveList.size() > 0 && negativeList.size() > 0){
            // 自己核销
            ApSelfSettleService apSelfService = new ApSelfSettleService();
            apSelfService.settleByVO(positiveList, negativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
    }

    private DynamicObject[] reloadAsstArr(Set<Long> asstBillIdSet) {
        // Loads all bills whose id is in the set with one query; it is used before and after
        // self-settlement.
        QFilter filter = new QFilter("id", "in", asstBillIdSet);
        return FinArBillHandleHelper.load(new QFilter[]{filter});
    }

    private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        QFilter filter = new QFilter("id", "in", mainBillIdSet);
        return FinApBillHandleHelper.load(new QFilter[]{filter});
    }

}
