/*
 * Pairs a recId with the payment rows to settle against it; both fields start null.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 收款与付款核销入参。
 */
public class PayRecSettleParam {

    private Long recId;
    private List<PayInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }

}
