/*
 * Orders the steps of an assigned settlement between a main and an assistant side. Bills are
 * loaded first; then a settle scheme gets the date and each side's row parameter; bills are
 * trimmed to the details unless a match service is named; settle VOs are built; and then the
 * template or the match service settles them. The scheme is shared by all these steps and carries
 * back the saved record ids. Subclasses supply the entities, the loading, the trimming, the VO
 * building and the template.
 */
package kd.fi.arapcommon.api.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.SettleSide;
import kd.fi.arapcommon.service.match.RefundAndRenoteSettleMatchService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Settle API: loads the bills named in the detail params, limits them to the given rows and
 * amounts, and settles them through the relation's settle template.
 */
public abstract class AbstractSettleService implements ISettleService {

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        // Duplicate bill ids collapse, so a bill with several detail rows is loaded once.
        DynamicObject[] mains = getMainBills(param, billIds(param.getMainDetailParamList()));
        DynamicObject[] assts = getAsstBills(param, billIds(param.getAsstDetailParamList()));
        // A new scheme is built for each call; settleDate stays null when the param has none.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettleDate(param.getSettleDate());
        // each side's rows (detail or plan) by the settle parameter of its org
        scheme.setSettleEntryParam(SettleSide.of(getMainEntity()).settleParam(param.getOrgId()));
        // The assistant side's parameter comes from the org of the first loaded assistant bill,
        // not from param.getOrgId(), so at least one assistant bill must be loaded.
        scheme.setAsstSettleEntryParam(SettleSide.of(getAsstEntity()).settleParam(assts[0].getLong("org.id")));
        // a match service pairs the rows itself, each pair for its own detail's amount
        boolean matched = param.getMatchServiceClass() != null;
        // Trimming passes each side the int its settle parameter returned, main side first.
        if (!matched) {
            processMainBillByDetailParam(param, mains, param.getMainDetailParamList(), scheme.getSettleEntryParam());
            processAsstBillByDetailParam(param, assts, param.getAsstDetailParamList(), scheme.getAsstSettleEntryParam());
        }
        // VOs are built after trimming so they carry the limited rows and amounts; with a match
        // service the bills are untrimmed, and the service gets the full VOs.
        List<BillSettleVO> mainList = getMainSettleVOList(mains, scheme);
        List<BillSettleVO> asstList = getAsstSettleVOList(assts, scheme);
        // The class is created by name and must be a RefundAndRenoteSettleMatchService, or the
        // cast throws ClassCastException.
        if (matched) {
            ((RefundAndRenoteSettleMatchService) TypesContainer.createInstance(param.getMatchServiceClass()))
                    .settle(getService(), param, mainList, asstList, scheme);
        } else {
            // Without a match service, the template settles the two VO lists under the requested
            // settle type.
            getService().settleByVO(mainList, asstList, scheme, param.getSettleType());
        }
        SettleResult result = new SettleResult();
        // The scheme's record ids, filled during settlement, become the result.
        result.setSettleRecordPKs(scheme.getRecordPks());
        return result;
    }

    /**
     * Gathers the distinct bill ids of a detail list into a HashSet, so list order is lost; an
     * empty list gives an empty set.
     */
    private static Set<Long> billIds(List<SettleDetailParam> details) {
        Set<Long> ids = new HashSet<>(details.size());
        for (SettleDetailParam detail : details) {
            ids.add(detail.getBillId());
        }
        return ids;
    }

    protected abstract String getMainEntity();

    protected abstract String getAsstEntity();

    protected abstract DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds);

    /**
     * settleModel is the int from that side's SettleSide settle parameter; an implementation
     * limits the bills to the details' rows and amounts.
     */
    protected abstract void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    /**
     * The relation's settle template, used by settleByVO and handed to the match service.
     */
    protected abstract AbstractSettleTemplate getService();
}
