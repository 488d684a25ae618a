/*
 * Holds the row ids to delete, an app number and a view flag for removing payable invoice links.
 * delRowIds is a Set, so a repeated id is kept once; byView is false until set.
 */
package kd.fi.ap.vo;

import java.util.Set;

/**
 * 应付开票关系删除入参。
 */
public class ApInvDeleteParam {

    private Set<Long> delRowIds;
    private String appNumber;
    private boolean byView;

    public Set<Long> getDelRowIds() {
        return delRowIds;
    }

    public void setDelRowIds(Set<Long> delRowIds) {
        this.delRowIds = delRowIds;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public boolean isByView() {
        return byView;
    }

    public void setByView(boolean byView) {
        this.byView = byView;
    }

}
