/*
 * Matches dates against a day-granular filter of type AFTER, BEFORE or BETWEEN, and supplies date
 * formats, parsing and GMT helpers driven by configuration. A filter comes from a constructor or
 * from buildFilter, which reads epoch-millisecond strings. compareTo then truncates the candidate
 * to the start of its day and compares it with the stored bounds. It answers 0 for a match, -1 for
 * a miss, a null date or an unknown type, and 1 when a bound the type needs is unset.
 */
package com.brinera.calcmgr.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

public class DateFilter implements Comparable<Date> {
    private static final String GMT = "GMT";
    private static Calendar gmtCAL = Calendar.getInstance(TimeZone.getTimeZone(GMT));
    private static String DEFAULT_FORMAT = "yyyy.MM.dd";
    public static final int AFTER = 1;
    public static final int BEFORE = 2;
    public static final int BETWEEN = 3;
    private Date startTime, endTime;
    private int type;
    private DateFormat dateFormat;
    /**
     * Field initializers run before the constructor bodies, so each new instance reads this
     * pattern from configuration separately from dateFormat.
     */
    private String dateFormatString = getDefaultDatePattern();

    public DateFilter() {
        dateFormat = getDateFormat();
    }

    public DateFilter(Date st, Date ed, int opts, boolean truncateTime) {
        dateFormat = getDateFormat();
        // Bounds are truncated only here; setStartTime and setEndTime store times as given, so a
        // bound with a time of day makes same-day dates compare unequal.
        startTime = (truncateTime && st != null) ? DateUtils.truncate(st, Calendar.DATE) : st;
        endTime = (truncateTime && ed != null) ? DateUtils.truncate(ed, Calendar.DATE) : ed;
        type = opts;
    }

    public int compareTo(Date t) {
        if (t == null)
            return -1;

        // Truncation uses the default time zone, so a day boundary is local midnight, not GMT.
        t = DateUtils.truncate(t, Calendar.DATE);

        switch (type) {
        // AFTER means strictly later than the start day: a time later on the start day itself
        // truncates to that day's midnight, compares 0 and gives -1.
        case AFTER:
            if (startTime == null)
                return 1;
            else if (t.compareTo(startTime) > 0)
                return 0;
            else
                return -1;
        case BEFORE:
            if (startTime == null)
                return 1;
            else if (t.compareTo(startTime) < 0)
                return 0;
            else
                return -1;
        // Both bounds are inclusive here, and only this case reads endTime.
        case BETWEEN:
            if (startTime == null || endTime == null)
                return 1;
            else if (t.compareTo(startTime) >= 0 && t.compareTo(endTime) <= 0)
                return 0;
            else
                return -1;
        default:
            return -1;
        }
    }

    public int getOption() {
        return type;
    }

    public DateFormat getFormat() {
        return dateFormat;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStartTime(Date st) {
        startTime = st;
    }

    public void setEndTime(Date ed) {
        endTime = ed;
    }

    /**
     * The explicit pattern is tried first; if it fails the configured dateFormat is tried, and its
     * ParseException is the one that reaches the caller.
     */
    public Date parse(String s) throws ParseException {
        try {
            return new SimpleDateFormat(dateFormatString, ResourceUtils.getLocale()).parse(s);
        } catch (ParseException e) {
            return dateFormat.parse(s);
        }
    }

    public static String getDateStr(Date d) {
        return getDateFormat().format(d);
    }
    
    public static DateFilter buildFilter(String fromDate, String toDate, int option) {
        if (!Util.isEmpty(fromDate)) {
            DateFilter filter = new DateFilter();
            // Parsed outside the try, so a non-numeric fromDate throws NumberFormatException to
            // the caller.
            Date from = new Date(Long.parseLong(fromDate));
            Date to = null;

            try {
                if (option == DateFilter.BETWEEN) {
                    if (Util.isEmpty(toDate)) {
                        return null;
                    }

                    to = new Date(Long.parseLong(toDate));
                }
            }
            catch (Throwable e) {
                // A bad toDate is only logged; the filter is still returned with a null end, so
                // compareTo answers 1 for every date.
                GenericLogger.logStackTrace(e);
            }

            filter.setType(option);
            filter.setStartTime(from);

            if (option == DateFilter.BETWEEN) {
                filter.setEndTime(to);
            }

            return filter;
        }

        return null;
    }

    public static DateFormat getDateFormat() {
        String pattern = ConfigurationManager.getProperty("DATE_PATTERN");

        if (pattern != null) {
            return new SimpleDateFormat(pattern, ResourceUtils.getLocale());
        }

        int dateFormat = ConfigurationManager.getProperty("DATE_FORMAT", DateFormat.MEDIUM);
        int timeFormat = ConfigurationManager.getProperty("TIME_FORMAT", -1);

        // Example: DATE_FORMAT=9 lies outside FULL..SHORT (0..3) and falls back to MEDIUM; a
        // negative TIME_FORMAT, the default, yields a date-only format.
        if (dateFormat < DateFormat.FULL || dateFormat > DateFormat.SHORT) {
            // validate DATE_FORMAT property value
            dateFormat = DateFormat.MEDIUM;
        }

        if (timeFormat < 0) { // Time is not required
            return DateFormat.getDateInstance(dateFormat, ResourceUtils.getLocale());
        } else { // Time is required

            return DateFormat.getDateTimeInstance(dateFormat, timeFormat, ResourceUtils.getLocale());
        }
    }

    public static long getGMTTime() {
        return Calendar.getInstance(TimeZone.getTimeZone(GMT)).getTimeInMillis();
    }

    public static Date getGMTDate() {
        return Calendar.getInstance(TimeZone.getTimeZone(GMT)).getTime();
    }

    public static Date getGMTDate(long milliSeconds) {
        return getDate(milliSeconds, GMT);
    }

    /**
     * The zone sets only calendar fields; the returned Date holds the same instant as
     * milliSeconds.
     */
    public static Date getDate(long milliSeconds, String timeZoneName) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
        cal.setTimeInMillis(milliSeconds);
        return cal.getTime();
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String dateFormatString) {
        this.dateFormatString = dateFormatString;
    }

    public static String getDefaultDatePattern() {
        String pattern = ConfigurationManager.getProperty("DATE_PATTERN");

        if (pattern != null) {
            return pattern;
        }

        // Reached only when DATE_PATTERN is unset, so the formatter is style-based, and its
        // pattern is used if it is a SimpleDateFormat.
        DateFormat formatter = DateFilter.getDateFormat();

        if (formatter instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) formatter).toPattern();
        }

        return DEFAULT_FORMAT;
    }
}
