/*
 * Carries an operation key, a recId and the payment rows, with their refund amounts, whose link is
 * cancelled. It has the same three fields as RefundAndRenoteParam, and all of them start null.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 取消与应退/与应收关联入参。
 */
public class CancelRefundAndRenoteParam {

    private String operateKey;
    private Long recId;
    private List<PayRefundEntryInfo> payInfos;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }

}
