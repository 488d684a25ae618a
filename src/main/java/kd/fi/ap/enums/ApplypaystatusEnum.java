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

    /**
     * The constants are stored as they are into the bill's status field, so they read as their
     * value.
     */
    @Override
    public String toString() {
        return value;
    }

}
