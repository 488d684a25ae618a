/*
 * Names the payment bills to unsettle and carries a refund flag. refund is a boxed Boolean, so it
 * may be null as well as true or false.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 付款单反结算入参。
 */
public class ApPayUnSettleParam {

    private Boolean refund;
    private List<Long> payIds;

    public Boolean getRefund() {
        return refund;
    }

    public void setRefund(Boolean refund) {
        this.refund = refund;
    }

    public List<Long> getPayIds() {
        return payIds;
    }

    public void setPayIds(List<Long> payIds) {
        this.payIds = payIds;
    }

}
