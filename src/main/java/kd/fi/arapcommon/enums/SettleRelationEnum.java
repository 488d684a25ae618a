package kd.fi.arapcommon.enums;

/**
 * Settle relations: which two kinds of bill rows a settle record pairs. The values are SettleServiceFactory's keys.
 */
public enum SettleRelationEnum {

    APPAYSETTLE("appaysettle"),
    ARPAYSETTLE("arpaysettle"),
    PAYRECSETTLE("payrecsettle"),
    PAYSELF("payself"),
    APSELF("apself"),
    /**
     * APARSETTLE has its own service; every other value gets FinPaySettleServiceImpl from
     * ArApServiceAPIFactory.
     */
    APARSETTLE("aparsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
