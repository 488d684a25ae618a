/*
 * Wraps the list of payment row infos to settle; the list is null until set.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 付款单结算入参。
 */
public class ApPaySettleParam {

    private List<PayInfo> payInfos;

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }

}
