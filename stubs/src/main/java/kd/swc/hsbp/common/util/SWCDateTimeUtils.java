// Stand-in for the neighbouring module kd.swc.hsbp: parses, formats, truncates and shifts dates.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

public class SWCDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Patterns parseDate(String) tries, in this order. */
    private static final String[] PARSE_PATTERNS = {DATE_TIME_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN};

    private SWCDateTimeUtils() {
    }

    /** Date as "yyyy-MM-dd"; null gives null. */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    /** Date in the given SimpleDateFormat pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return format(date, pattern, null, null);
    }

    /**
     * Date in the given pattern, time zone and locale. A null pattern means "yyyy-MM-dd HH:mm:ss", a null
     * time zone or locale the JVM default. A null date gives null.
     */
    public static String format(Date date, String pattern, TimeZone timeZone, Locale locale) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern == null ? DATE_TIME_PATTERN : pattern,
                locale == null ? Locale.getDefault() : locale);
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        return sdf.format(date);
    }

    /** Date as "yyyy-MM-dd"; null gives null. */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd". The whole text must match one
     * of them, with valid field values.
     */
    public static Date parseDate(String text) throws ParseException {
        if (text != null) {
            for (String pattern : PARSE_PATTERNS) {
                Date date = parseStrict(text, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /** Parses text in the given pattern. The whole text must match, with valid field values. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        Date date = text == null ? null : parseStrict(text, pattern);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\" (pattern " + pattern + ")", 0);
        }
        return date;
    }

    private static Date parseStrict(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            return null;
        }
        return date;
    }

    /** The date plus the given number of days (negative goes back); the time of day is kept. */
    public static Date addDay(Date date, long days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, Math.toIntExact(days));
        return cal.getTime();
    }

    /** The date plus the given number of years; the time of day is kept. */
    public static Date addYear(Date date, int years) {
        return DateUtils.addYears(date, years);
    }

    /** Start (00:00:00.000) of the date's day. */
    public static Date getDayDate(Date date) {
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }

    /** Start (00:00:00.000) of the date's day. */
    public static Date truncateDate(Date date) {
        return getDayDate(date);
    }

    /** Start (00:00:00.000) of today. */
    public static Date getTodayDateWithoutTime() {
        return getDayDate(new Date());
    }

    /** True when both dates fall on the same calendar day; two nulls are equal, one null is not. */
    public static boolean dayEqualsWithoutTime(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2;
        }
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * Whole calendar days from startDate to endDate, ignoring the time of day: positive when endDate is
     * on a later day, 0 on the same day.
     */
    public static long dateDiff(Date startDate, Date endDate) {
        return dateDiff("d", startDate, endDate);
    }

    /**
     * Difference from startDate to endDate in the given unit. The only unit is "d": whole calendar days
     * in the default time zone, the time of day ignored.
     */
    public static long dateDiff(String unit, Date startDate, Date endDate) {
        if (!"d".equals(unit)) {
            throw new IllegalArgumentException("Unknown date unit: " + unit);
        }
        return ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Time elapsed from startTime to endTime as "HH:mm:ss" (hours may exceed 24); an end before the start
     * gives "00:00:00".
     */
    public static String getConsumeTime(Date startTime, Date endTime) {
        long seconds = Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(endTime.getTime() - startTime.getTime()));
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
