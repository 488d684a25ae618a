/*
 * Carries the inputs of one receivable or payable report query, passed to
 * IArApReportQueryService.query: a config id, common QFilter conditions, sets of column keys to
 * show and to sum, a total-quantity switch and two free-form maps. Every reference field starts
 * null, and the getters return the stored object itself. A caller's later changes to a list, set
 * or map it passed in are therefore seen by whoever holds this parameter.
 */
package kd.sdk.fi.arapcommon.param;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * 应付应收报表查询参数。
 */
public class ReportQueryParam {

    /**
     * A boxed Long, so an unset config reads back as null rather than 0.
     */
    private Long configId;
    private List<QFilter> commonFs;
    private Set<String> showKeyCols;
    private Set<String> showQtyCols;
    private Set<String> sumKeyCols;
    private boolean showTotalQty;
    private Map<String, Object> customParam;
    private Map<String, Object> principleProcessParam;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public List<QFilter> getCommonFs() {
        return commonFs;
    }

    public void setCommonFs(List<QFilter> commonFs) {
        this.commonFs = commonFs;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Object> getPrincipleProcessParam() {
        return principleProcessParam;
    }

    public void setPrincipleProcessParam(Map<String, Object> principleProcessParam) {
        this.principleProcessParam = principleProcessParam;
    }

}
