/*
 * Works out the first and last millisecond of the day, month and year that hold a date, always on
 * a clone, in that date's own zone and calendar. Because ends are last milliseconds, a
 * start-to-end range covers the whole period inclusively. The month and year bounds start from the
 * day bounds and then move only the day field, so the time of day stays 00:00:00.000 or
 * 23:59:59.999.
 */
package com.dravelor.wristband.ui;

import java.util.Calendar;

/**
 * Period bounds as new Calendars; the given Calendar is left as it is.
 */
public class DateUtils {

    public static Calendar getFirstMilliSecondOfDay(Calendar date) {
        Calendar first = (Calendar)date.clone();
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        return first;
    }

    public static Calendar getLastMilliSecondOfDay(Calendar date) {
        Calendar last = getFirstMilliSecondOfDay(date);
        // Going to the next midnight and stepping back one millisecond gives 23:59:59.999 of the
        // same day.
        last.add(Calendar.DAY_OF_YEAR, 1);
        last.add(Calendar.MILLISECOND, -1);
        return last;
    }

    public static Calendar getFirstDayOfMonth(Calendar date) {
        Calendar first = getFirstMilliSecondOfDay(date);
        // The time is already 00:00:00.000, so this gives the first millisecond of the month.
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first;
    }

    public static Calendar getLastDayOfMonth(Calendar date) {
        Calendar last = getLastMilliSecondOfDay(date);
        // getActualMaximum gives that month's length, 28 to 31; a 30-day month ends on day 30 at
        // 23:59:59.999.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        return last;
    }

    public static Calendar getFirstDayOfYear(Calendar date) {
        Calendar first = getFirstMilliSecondOfDay(date);
        first.set(Calendar.DAY_OF_YEAR, 1);
        return first;
    }

    public static Calendar getLastDayOfYear(Calendar date) {
        Calendar last = getLastMilliSecondOfDay(date);
        // 365 or 366, depending on the year.
        last.set(Calendar.DAY_OF_YEAR, last.getActualMaximum(Calendar.DAY_OF_YEAR));
        return last;
    }
}
