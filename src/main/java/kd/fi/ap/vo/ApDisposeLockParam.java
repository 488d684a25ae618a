/*
 * Carries a payment bill id and its per-row refund amounts; both fields start null and are set
 * through the plain accessors.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 付款单释放锁定金额入参：付款单及其分录的退款金额。
 */
public class ApDisposeLockParam {

    private Long id;
    private List<PayEntryInfo> payEntryInfos;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PayEntryInfo> getPayEntryInfos() {
        return payEntryInfos;
    }

    public void setPayEntryInfos(List<PayEntryInfo> payEntryInfos) {
        this.payEntryInfos = payEntryInfos;
    }

}
