package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic on calendar days.
 */
public class DateUtils {

    /**
     * The date the given number of days later (earlier when negative).
     */
    public static Date getNextDay(Date date, int days) {
        // The Calendar uses the default time zone. Adding days rolls over month and year ends.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * The date the given number of days earlier.
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * The start (00:00:00.000) or, with endOfDay, the end (23:59:59.999) of the date's day.
     */
    public static Date getDataFormat(Date date, boolean endOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        cal.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        cal.set(Calendar.SECOND, endOfDay ? 59 : 0);
        cal.set(Calendar.MILLISECOND, endOfDay ? 999 : 0);
        return cal.getTime();
    }

    /**
     * Calendar days from the second date to the first: positive when the first is later.
     */
    public static int getDiffDays(Date date, Date otherDate) {
        // Both dates are cut to the start of their day, so the time of day does not count.
        // Rounding absorbs days of 23 or 25 hours. For example, 09:00 on one day against 18:00 two
        // days earlier gives 2.
        long millis = getDataFormat(date, false).getTime() - getDataFormat(otherDate, false).getTime();
        return (int) Math.round(millis / (double) TimeUnit.DAYS.toMillis(1));
    }
}
