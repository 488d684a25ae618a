/*
 * Payment statuses, each paired with the lowercase string returned by getValue.
 */
package kd.fi.ap.enums;

/**
 * 付款申请单付款状态。
 */
public enum ApplypaystatusEnum {

    Unpaid("unpaid"),
    Inpayment("inpayment"),
    Alreadypay("alreadypay");

    private final String value;

    ApplypaystatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
