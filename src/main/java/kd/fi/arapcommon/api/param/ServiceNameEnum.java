/*
 * Each constant carries a lowercase service name string, which getValue returns.
 */
package kd.fi.arapcommon.api.param;

/**
 * Names of the push services.
 */
public enum ServiceNameEnum {

    PUSHFINAP("pushfinap"),
    FINAPWRITEOFF("finapwriteoff");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
