package kd.fi.arapcommon.report.acctage;

/**
 * One aging bucket: from startDay to endDay days old; a null endDay leaves it open-ended.
 */
public class AcctageGroup {

    private String name;
    private int startDay;
    /**
     * Integer, not int, so that null can mark the last, open-ended group.
     */
    private Integer endDay;

    /**
     * Leaves name null and startDay 0.
     */
    public AcctageGroup() {
    }

    public AcctageGroup(String name, int startDay, Integer endDay) {
        this.name = name;
        this.startDay = startDay;
        this.endDay = endDay;
    }

    public String getName() {
        return name;
    }

    public int getStartDay() {
        return startDay;
    }

    public Integer getEndDay() {
        return endDay;
    }
}
