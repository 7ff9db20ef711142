/*
 * Date helpers that build a fresh default-zone Calendar on each call. They clamp a date to the
 * start or end of its day, shift it by whole days, and test whether two dates share a year and
 * month, a quarter or a half-year.
 */
package kd.fi.psa.common.base.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 当天的开始（00:00:00.000）或结束（23:59:59.999）
     */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, start ? 0 : 999);
        return c.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries across months and years, so January 31 plus 1 gives February 1, and
        // a negative count moves back.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
    public static boolean isSameMonth(Date start, Date end) {
        return field(start, Calendar.YEAR) == field(end, Calendar.YEAR)
            && field(start, Calendar.MONTH) == field(end, Calendar.MONTH);
    }

    public static boolean isSameQuarter(Date start, Date end) {
        return field(start, Calendar.YEAR) == field(end, Calendar.YEAR)
            && field(start, Calendar.MONTH) / 3 == field(end, Calendar.MONTH) / 3;
    }

    /**
     * 同在一年的上半年
     */
    public static boolean isSameHalfYear1(Date start, Date end) {
        return field(start, Calendar.YEAR) == field(end, Calendar.YEAR)
            && field(start, Calendar.MONTH) < 6 && field(end, Calendar.MONTH) < 6;
    }

    /**
     * 同在一年的下半年
     */
    public static boolean isSameHalfYear2(Date start, Date end) {
        return field(start, Calendar.YEAR) == field(end, Calendar.YEAR)
            && field(start, Calendar.MONTH) >= 6 && field(end, Calendar.MONTH) >= 6;
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
