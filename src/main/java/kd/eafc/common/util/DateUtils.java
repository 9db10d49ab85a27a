/*
 * Date helpers built on Calendar, java.time and SimpleDateFormat; several of them only call one
 * another.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 日期加减天数
     */
    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative days go backwards, and Calendar rolls the month and year, so the last day of a
        // month plus one is the first day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 相差的天数（按日期）：date1减date2
     */
    public static long compare(Date date1, Date date2) {
        // Both dates first become calendar dates in the system zone, so the time of day is
        // ignored. A late-evening date2 and a next-morning date1 give 1, and the result is
        // negative when date1 is earlier.
        return java.time.temporal.ChronoUnit.DAYS.between(toLocalDate(date2), toLocalDate(date1));
    }

    private static java.time.LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * yyyy-MM-dd
     */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date addDays(Date date, int days) {
        return addDay(date, days);
    }

    /**
     * 按格式输出当前日期
     */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * 按格式输出日期，日期为空时返回空串
     */
    public static String format(Date date, String pattern) {
        // A new formatter is made on each call, so no formatter state is shared; a null date gives
        // an empty string instead of an exception.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式输出日期
     */
    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * 解析yyyy-MM-dd HH:mm:ss格式的日期，无法解析时返回null
     */
    public static Date parseDate(String text) {
        try {
            // The text must include the time: text with only a date fails to parse and gives null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
