/*
 * Checks the date arithmetic and drawing in Utilities under Robolectric. The tests cover the x
 * range the chart shows for each period around a target date, the default range beyond the newest
 * window, how stepping moves the target, when a later period exists, and how goal badges are
 * counted and drawn from rows that Rows inserts. Utilities keeps the target date as shared state,
 * so each test sets it with setTargetDate before calling the code that reads it.
 */
package com.dravelor.wristband.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.dravelor.wristband.database.DatabaseHandler;
import com.dravelor.wristband.ui.RecordFragment.DateSelection;
import com.dravelor.wristband.ui.RecordFragment.GraphSelection;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;

    /**
     * Every date falls in 2026 in the default time zone, and month is zero-based like Calendar's
     * constants.
     */
    private static Date date(int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(2026, month, day, hour, minute, second).getTime();
    }

    /**
     * Draws a steps chart for the period on a new ChartView and returns the x range the chart
     * shows afterwards.
     */
    private static DateRange displayed(DateSelection dateSelection, Calendar target) {
        Utilities.setTargetDate(target);
        ChartView chartView = new ChartView(RuntimeEnvironment.getApplication(), null);
        Utilities.presentChart(RuntimeEnvironment.getApplication(), chartView, dateSelection, GraphSelection.STEPS, 1);
        return (DateRange)chartView.getShinobiChart().getXAxis().getCurrentDisplayedRange();
    }

    private static void assertRange(Date minimum, Date maximum, DateRange range) {
        assertEquals(minimum, range.getMinimum());
        assertEquals(maximum, range.getMaximum());
    }

    @Test
    public void eachPeriodsWindowComesFromTheTargetDate() {
        Calendar wednesday = new GregorianCalendar(2026, Calendar.DECEMBER, 9, 14, 0);
        // DAY runs from midnight to 01:29:59 the next day, 25 h 30 min less a second, even though
        // the target is 14:00.
        assertRange(date(Calendar.DECEMBER, 9, 0, 0, 0), date(Calendar.DECEMBER, 10, 1, 29, 59), displayed(DateSelection.DAY, wednesday));
        // WEEK runs from Monday 7 December to Monday 14 December, each at 01:00, for a Wednesday
        // target.
        assertRange(date(Calendar.DECEMBER, 7, 1, 0, 0), date(Calendar.DECEMBER, 14, 1, 0, 0), displayed(DateSelection.WEEK, wednesday));
        // MONTH keeps the target's 14:00 and runs from 15 days before 9 December to 16 days after
        // it, 31 days in all.
        assertRange(date(Calendar.NOVEMBER, 24, 14, 0, 0), date(Calendar.DECEMBER, 25, 14, 0, 0), displayed(DateSelection.MONTH, wednesday));
        // YEAR keeps the day and time and runs from six months before the target to six months
        // after it.
        assertRange(date(Calendar.JUNE, 9, 14, 0, 0), new GregorianCalendar(2027, Calendar.JUNE, 9, 14, 0).getTime(),
                displayed(DateSelection.YEAR, wednesday));
        // A Sunday ends its own Monday-to-Sunday week.
        Calendar sunday = new GregorianCalendar(2026, Calendar.DECEMBER, 13, 14, 0);
        assertRange(date(Calendar.DECEMBER, 7, 1, 0, 0), date(Calendar.DECEMBER, 14, 1, 0, 0), displayed(DateSelection.WEEK, sunday));
    }

    @Test
    public void defaultRangeIsTheNewestWindowMovedLater() {
        for (DateSelection dateSelection : DateSelection.values()) {
            Utilities.setTargetDate(Utilities.lastDate());
            ChartView chartView = new ChartView(RuntimeEnvironment.getApplication(), null);
            Utilities.presentChart(RuntimeEnvironment.getApplication(), chartView, dateSelection, GraphSelection.STEPS, 1);
            DateRange newest = (DateRange)chartView.getShinobiChart().getXAxis().getCurrentDisplayedRange();
            DateRange defaultRange = (DateRange)chartView.getShinobiChart().getXAxis().getDefaultRange();
            // YEAR moves the default window 15 days (1,296,000,000 ms) past the newest range;
            // every other period moves it 12 hours (43,200,000 ms).
            long shift = dateSelection == DateSelection.YEAR ? 15 * 24 * HOUR : 12 * HOUR;
            // The 1000 ms delta lets the two maxima differ by up to one second.
            assertEquals(newest.getMaximum().getTime() + shift, defaultRange.getMaximum().getTime(), 1000);
        }
    }

    @Test
    public void steppingMovesOnePeriodAndNeverPastTheNewestDate() {
        Utilities.setTargetDate(new GregorianCalendar(2026, Calendar.MARCH, 31, 9, 0));
        // A month back from 31 March gives 28 February, the last day there, because 2026 is not a
        // leap year.
        Utilities.prevEntryDate(DateSelection.MONTH);
        assertEquals(date(Calendar.FEBRUARY, 28, 9, 0, 0), Utilities.getTargetDate().getTime());
        // A week back is seven days, from 28 to 21 February, with the time kept.
        Utilities.prevEntryDate(DateSelection.WEEK);
        assertEquals(date(Calendar.FEBRUARY, 21, 9, 0, 0), Utilities.getTargetDate().getTime());
        // A month forward from 21 February gives 21 March; the day-of-month clamped earlier is not
        // restored.
        Utilities.nextEntryDate(GraphSelection.STEPS, DateSelection.MONTH);
        assertEquals(date(Calendar.MARCH, 21, 9, 0, 0), Utilities.getTargetDate().getTime());

        Calendar yesterday = Utilities.lastDate();
        // Twenty hours before the newest date, so a full DAY step forward would pass it; the
        // asserts below require the target to move forward but stop at the newest date.
        yesterday.add(Calendar.HOUR, -20);
        Utilities.setTargetDate(yesterday);
        Utilities.nextEntryDate(GraphSelection.STEPS, DateSelection.DAY);
        assertFalse(Utilities.getTargetDate().after(Utilities.lastDate()));
        assertTrue(Utilities.getTargetDate().after(yesterday));
    }

    @Test
    public void onlyAnOlderPeriodHasANextDate() {
        for (DateSelection dateSelection : DateSelection.values()) {
            // At the newest period's own start there is nothing later. One millisecond earlier the
            // target lies in the period before, which does have a next date.
            Calendar newestStart = Utilities.periodStart(Utilities.lastDate(), dateSelection);
            Utilities.setTargetDate(newestStart);
            assertFalse(dateSelection.name(), Utilities.hasNextDate(dateSelection));
            newestStart.add(Calendar.MILLISECOND, -1);
            Utilities.setTargetDate(newestStart);
            assertTrue(dateSelection.name(), Utilities.hasNextDate(dateSelection));
        }
    }

    @Test
    public void badgesCountTheDaysThatReachedEachGoal() {
        Rows.activity(new GregorianCalendar(2026, Calendar.MARCH, 1, 8, 0), 10000, 7, 400, 30);
        Rows.activity(new GregorianCalendar(2026, Calendar.MARCH, 2, 8, 10), 4000, 3, 200, 20);
        // Added to the row above, 2 March reaches 9,999 steps, one short of the goal, and exactly
        // 30 minutes, so it counts for activity only.
        Rows.activity(new GregorianCalendar(2026, Calendar.MARCH, 2, 10, 0), 5999, 4, 250, 10);
        // Midnight on 3 March lies after the range's last millisecond on 2 March, so this row
        // counts for neither goal.
        Rows.activity(new GregorianCalendar(2026, Calendar.MARCH, 3, 0, 0), 20000, 9, 900, 90);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication(), "activity_table", null, 1);

        // Measured against 30 activity minutes and 10000 steps, 1 March meets both goals and 2
        // March meets only the minutes.
        BadgeData data = Utilities.calculateBadgeData(RuntimeEnvironment.getApplication(), db, 30, 10000,
                new GregorianCalendar(2026, Calendar.MARCH, 1), DateUtils.getLastMilliSecondOfDay(new GregorianCalendar(2026, Calendar.MARCH, 2)));
        assertEquals(2, data.activityGoalDays);
        assertEquals(1, data.stepGoalDays);

        // Noon on 2 March makes that day the one the hourly view draws.
        Utilities.setTargetDate(new GregorianCalendar(2026, Calendar.MARCH, 2, 12, 0));
        LinearLayout cells = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout overlay = new LinearLayout(RuntimeEnvironment.getApplication());
        Utilities.presentBadgeViewByDay(RuntimeEnvironment.getApplication(), cells, overlay, db, 24, 30, 10000);
        assertEquals(24, cells.getChildCount());
        // Only hours 8 and 10, which hold 2 March's rows at 08:10 and 10:00, are drawn in the
        // activity badge color.
        for (int hour = 0; hour < 24; hour++) {
            boolean active = ((ColorDrawable)cells.getChildAt(hour).getBackground()).getColor() == Utilities.ACTIVITY_BADGE_COLOR;
            assertEquals("hour " + hour, hour == 8 || hour == 10, active);
        }
        assertEquals(1, overlay.getChildCount());
    }
}
