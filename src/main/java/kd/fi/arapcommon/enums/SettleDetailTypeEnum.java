package kd.fi.arapcommon.enums;

/**
 * How the rows of a settle API call are given.
 */
public enum SettleDetailTypeEnum {

    /**
     * The only member, so every call gives its rows by entry.
     */
    BYENTRY("byentry");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
