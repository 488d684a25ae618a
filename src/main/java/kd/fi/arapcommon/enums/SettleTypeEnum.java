package kd.fi.arapcommon.enums;

/**
 * How a settle record came about: settled automatically, by a user, or by a settle scheme's matching.
 */
public enum SettleTypeEnum {

    /**
     * getValue returns the lowercase string, while name() would give the uppercase constant.
     */
    AUTO("auto"),
    MANUAL("manual"),
    MATCH("match");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
