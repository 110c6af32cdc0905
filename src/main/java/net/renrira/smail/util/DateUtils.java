/*
 * Static helpers that format and parse dates as strings. Each formatter created here is a new
 * SimpleDateFormat using Locale.CHINA and the default time zone, so no formatter is shared between
 * calls. Today checks format both the current time and the given date as yyyy-MM-dd and compare
 * the strings. A parse failure yields the epoch date instead of an exception.
 */
package net.renrira.smail.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String getNowDateTime() {
        return getCurrentTime("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Takes epoch milliseconds and renders them in the default time zone.
     */
    public static String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    public static String formatDate(final String pattern, final Date date) {
        return createDateFormat(pattern).format(date);
    }

    public static String formatWith(final SimpleDateFormat df, final Date date) {
        return df.format(date);
    }

    public static String formatDateTime(final Date date) {
        return formatWith(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA), date);
    }

    public static Date parseDateTime(final String s) {
        return parseDate(s, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDate(final String s, final String pattern) {

        try {
             return  new SimpleDateFormat(pattern, Locale.CHINA).parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // After a ParseException the stack trace is printed and new Date(0) is returned, so
        // callers cannot tell a bad string from the epoch itself.
        return new Date(0);
    }

    public static String getToday() {
        return getCurrentTime("yyyy-MM-dd");
    }

    public static String getCurrentTime(final String pattern) {
        Date date = new Date();
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    public static boolean isToday(final Date date) {
        // Both strings use the default time zone, so "today" means the device's local calendar
        // day.
        return getToday().equals(formatWith(getDateFormat(), date));
    }

    /**
     * Each call builds a fresh formatter, so a caller may keep or change it without affecting
     * other calls.
     */
    public static SimpleDateFormat getDateFormat() {
        return createDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat createDateFormat(final String pattern) {

        return new SimpleDateFormat(pattern, Locale.CHINA);
    }

    // Day of week in GMT+8, Monday = 1 ... Sunday = 7
    public static int getWeekDay() {
        Calendar ca = Calendar.getInstance();
        int mDay = 0;
        // Setting the zone after getInstance and before get makes the fields be computed for GMT+8
        // instead of the device zone.
        ca.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        mDay = ca.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 to Saturday 7, so Monday (2) becomes 1 and Sunday (1) is
        // mapped to 7.
        mDay = mDay != 1 ? mDay - 1 : 7;
        return mDay;
    }

    public static boolean isDateStringToday(final String dstr) {
        // An unparsable string becomes the epoch date, which only counts as today when the local
        // date matches it.
        return isToday(parseDateTime(dstr));
    }

}
