// Stand-in for the host platform's report engine: the query parameters of one report run.
package kd.bplat.scmc.report.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryParam {

    private DynamicObject conf;
    private List<QFilter> commonFs;
    private Set<String> showKeyCols;
    private Set<String> showQtyCols;
    private Set<String> sumKeyCols;
    private boolean showTotalQty;
    private Map<String, Object> customParam;

    public DynamicObject getConf() {
        return conf;
    }

    public void setConf(DynamicObject conf) {
        this.conf = conf;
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

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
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

}
