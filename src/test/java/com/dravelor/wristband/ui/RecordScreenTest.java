/*
 * Drives MainActivity's records screen under Robolectric. Rows are written with Rows before the
 * activity is built. Views are then clicked or swiped, with the main looper idled after each step.
 * Titles, button states, chart series and ranges, sleep figures and badges are compared against
 * what those rows imply, with Rows.at(n, h, m) used as the time h:m n days back. The last test
 * also runs RecordLandscapeActivity from the intent the screen started and feeds its result back.
 */
package com.dravelor.wristband.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.wristband.database.DatabaseHandler;
import com.dravelor.wristband.ui.activity.MainActivity;
import com.dravelor.wristband.ui.activity.RecordLandscapeActivity;
import com.dravelor.wristband.ui.le.os.R;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.ShinobiChart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    private static final long DAY = 24 * 3600000L;
    /**
     * Text colours the period buttons are expected to show when selected and unselected.
     */
    private static final int ORANGE = 0xFFE66E00;
    private static final int BLACK = 0xFF000000;

    /**
     * setup runs the activity through create, start and resume, and idling then lets work posted
     * during startup finish before any assertion.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after every click so each one's posted work completes before the next view is looked
     * up.
     */
    private static void click(MainActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            idle();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static ShinobiChart chart(MainActivity activity) {
        return ((ChartView)activity.findViewById(R.id.chart)).getShinobiChart();
    }

    private static DateRange range(ShinobiChart chart) {
        return (DateRange)chart.getXAxis().getCurrentDisplayedRange();
    }

    /**
     * Points of one series, keyed by date. Series 0 is the metric and series 1 its target line, as
     * the tests read them.
     */
    private static Map<Date, ?> points(ShinobiChart chart, int series) {
        return chart.getSeries().get(series).getPoints();
    }

    /**
     * The resource id the ImageView's drawable was created from, read through its Robolectric
     * shadow.
     */
    private static int imageId(MainActivity activity, int id) {
        return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String format(String pattern, Calendar date) {
        return new SimpleDateFormat(pattern).format(date.getTime());
    }

    /**
     * Builds the expected week title from noon on the day weeksAgo weeks back. It takes the start
     * of that week from periodStart and the day six days later, each formatted as "MMM d".
     */
    private static String weekTitle(int weeksAgo) {
        Calendar monday = Utilities.periodStart(Rows.at(7 * weeksAgo, 12, 0), RecordFragment.DateSelection.WEEK);
        Calendar sunday = (Calendar)monday.clone();
        sunday.add(Calendar.DAY_OF_YEAR, 6);
        return format("MMM d", monday) + " - " + format("MMM d", sunday);
    }

    /**
     * A leftward or rightward drag at y 50 over 40 ms with one midpoint move, followed by idling
     * so the screen reacts.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    @Test
    public void opensOnTodaysActivityMinutesByHour() throws Exception {
        // Today's minutes add to 12 + 25 = 37 and yesterday's to 40. The hourly columns are
        // running totals, so 06:00 shows 0, 08:00 the 12 from 07:10, and 23:00 the 37. Series 1
        // holds the target 30 when no preference is set.
        Rows.activity(Rows.at(0, 7, 10), 1200, 0.8, 60, 12);
        Rows.activity(Rows.at(0, 9, 40), 3400, 2.4, 170, 25);
        Rows.activity(Rows.at(1, 9, 0), 5000, 3.5, 250, 40);
        // A 400 × 400 picture halves to 200 and then 100; halving again would give 50, below 64,
        // so the profile image ends up 100 px wide.
        File picture = File.createTempFile("profile", ".png");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", picture);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_profile_pic", picture.getPath()).commit();
        MainActivity activity = open();

        assertEquals("Today", text(activity, R.id.recordTitleTextView));
        assertEquals("Day", text(activity, R.id.dateTextView));
        assertEquals(Rows.at(0, 0, 0).getTime(), range(chart(activity)).getMinimum());
        Map<Date, ?> columns = points(chart(activity), 0);
        assertEquals(0.0, columns.get(Rows.at(0, 6, 0).getTime()));
        assertEquals(12.0, columns.get(Rows.at(0, 8, 0).getTime()));
        assertEquals(37.0, columns.get(Rows.at(0, 23, 0).getTime()));
        assertEquals(40.0, columns.get(Rows.at(1, 23, 0).getTime()));
        assertEquals(30.0, points(chart(activity), 1).get(Rows.at(0, 9, 0).getTime()));
        // 400 px halved while it still covers 64 px
        assertEquals(100, ((BitmapDrawable)((ImageView)activity.findViewById(R.id.profileImageView)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickingAMetricSwapsIconsAndChartWithItsTarget() {
        // 4000 steps and 2.5 distance at 08:00, with targets of 8000 steps and a decimal distance
        // target.
        Rows.activity(Rows.at(0, 8, 0), 4000, 2.5, 150, 10);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_targetSteps", "8000").putString("pref_targetDistances", "5.7").commit();
        MainActivity activity = open();
        View panel = activity.findViewById(R.id.selectionLayout);

        // Tapping the selector shows the metric panel fully opaque. Picking a metric hides it
        // again and swaps the selector icon and both metric icons.
        click(activity, R.id.selectorImageView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1f, panel.getAlpha(), 0);
        click(activity, R.id.stepSelect);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(R.drawable.step_selector, imageId(activity, R.id.selectorImageView));
        assertEquals(R.drawable.step_selected, imageId(activity, R.id.stepSelect));
        assertEquals(R.drawable.activity_minute_unselected, imageId(activity, R.id.activeMinSelect));
        assertEquals(4000.0, points(chart(activity), 0).get(Rows.at(0, 8, 0).getTime()));
        assertEquals(8000.0, points(chart(activity), 1).get(Rows.at(0, 8, 0).getTime()));

        click(activity, R.id.selectorImageView, R.id.distanceSelect);
        assertEquals(R.drawable.distance_selector, imageId(activity, R.id.selectorImageView));
        assertEquals(R.drawable.step_unselected, imageId(activity, R.id.stepSelect));
        // The distance target "5.7" appears as 5.0 because it is truncated to a whole number, as
        // RecordLandscapeActivity.target also does.
        assertEquals(2.5, points(chart(activity), 0).get(Rows.at(0, 8, 0).getTime()));
        assertEquals(5.0, points(chart(activity), 1).get(Rows.at(0, 8, 0).getTime()));
        // Switching metric leaves the date where it was.
        assertEquals("Today", text(activity, R.id.recordTitleTextView));
    }

    @Test
    public void periodButtonsAndTheDateLabelSetColoursTitleAndWindow() {
        MainActivity activity = open();
        click(activity, R.id.weekButton);
        assertEquals(ORANGE, ((TextView)activity.findViewById(R.id.weekButton)).getCurrentTextColor());
        assertEquals(BLACK, ((TextView)activity.findViewById(R.id.dayButton)).getCurrentTextColor());
        assertEquals("Week", text(activity, R.id.dateTextView));
        assertEquals(weekTitle(0), text(activity, R.id.recordTitleTextView));
        Date monday = Utilities.periodStart(Calendar.getInstance(), RecordFragment.DateSelection.WEEK).getTime();
        // The week window starts less than 11 hours after the Monday that periodStart gives for
        // today.
        assertTrue(range(chart(activity)).getMinimum().getTime() - monday.getTime() < DAY - 13 * 3600000L);

        // Tapping the date label cycles Week, Month, Year and back to Day, each time colouring the
        // matching period button and changing the title.
        click(activity, R.id.dateTextView);
        assertEquals("Month", text(activity, R.id.dateTextView));
        assertEquals(ORANGE, ((TextView)activity.findViewById(R.id.monthButton)).getCurrentTextColor());
        assertEquals(format("MMMM", Calendar.getInstance()), text(activity, R.id.recordTitleTextView));
        // The month window is 31 days wide, allowing an hour either way.
        assertEquals(31 * DAY, range(chart(activity)).getMaximum().getTime() - range(chart(activity)).getMinimum().getTime(), 3600000L);
        click(activity, R.id.dateTextView);
        assertEquals("Year", text(activity, R.id.dateTextView));
        assertEquals(format("yyyy", Calendar.getInstance()), text(activity, R.id.recordTitleTextView));
        click(activity, R.id.dateTextView);
        assertEquals("Day", text(activity, R.id.dateTextView));
        assertEquals(ORANGE, ((TextView)activity.findViewById(R.id.dayButton)).getCurrentTextColor());
        assertEquals("Today", text(activity, R.id.recordTitleTextView));
    }

    @Test
    public void prevNextSwipesAndTheTitleStepThroughDays() {
        MainActivity activity = open();
        ImageButton next = (ImageButton)activity.findViewById(R.id.nextButton);
        // On today the next button is disabled and dimmed to image alpha 80; one step back enables
        // it at 255.
        assertFalse(next.isEnabled());
        assertEquals(80, next.getImageAlpha());

        click(activity, R.id.prevButton);
        assertEquals(format("d MMMM yyyy", Rows.at(1, 0, 0)), text(activity, R.id.recordTitleTextView));
        assertEquals(Rows.at(1, 0, 0).getTime(), range(chart(activity)).getMinimum());
        assertTrue(next.isEnabled());
        assertEquals(255, next.getImageAlpha());
        click(activity, R.id.nextButton);
        assertEquals("Today", text(activity, R.id.recordTitleTextView));
        assertFalse(next.isEnabled());

        // After two steps back, tapping the title jumps straight to today.
        click(activity, R.id.prevButton, R.id.prevButton, R.id.recordTitleTextView);
        assertEquals("Today", text(activity, R.id.recordTitleTextView));

        click(activity, R.id.selectorImageView, R.id.sleepSelect);
        View sleepView = activity.findViewById(R.id.graphSleepDayView);
        // On the sleep view, a leftward swipe on today stays put, a rightward one goes a day back,
        // and a leftward one returns.
        swipe(sleepView, 250, 50);
        assertEquals("Today", text(activity, R.id.recordTitleTextView));
        swipe(sleepView, 50, 250);
        assertEquals(format("d MMMM yyyy", Rows.at(1, 0, 0)), text(activity, R.id.recordTitleTextView));
        swipe(sleepView, 250, 50);
        assertEquals("Today", text(activity, R.id.recordTitleTextView));
    }

    @Test
    public void chartRangeMovesTheTitleAndSnapsBackPastTheNewestWeek() {
        MainActivity activity = open();
        click(activity, R.id.weekButton);
        DateTimeAxis axis = (DateTimeAxis)chart(activity).getXAxis();
        DateRange thisWeek = range(chart(activity));

        // Dragging the axis a whole week back changes the title to last week, moves the target
        // date into that week and enables next.
        axis.requestCurrentDisplayedRange(new Date(thisWeek.getMinimum().getTime() - 7 * DAY),
                new Date(thisWeek.getMaximum().getTime() - 7 * DAY), true, true);
        idle();
        assertEquals(weekTitle(1), text(activity, R.id.recordTitleTextView));
        long target = Utilities.getTargetDate().getTimeInMillis();
        assertTrue(target < thisWeek.getMinimum().getTime() && target > thisWeek.getMinimum().getTime() - 7 * DAY);
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());

        // Asking for the week after the current one snaps back to this week, to within a second,
        // and disables next again.
        axis.requestCurrentDisplayedRange(new Date(thisWeek.getMinimum().getTime() + 7 * DAY),
                new Date(thisWeek.getMaximum().getTime() + 7 * DAY), true, true);
        idle();
        assertEquals(thisWeek.getMinimum().getTime(), range(chart(activity)).getMinimum().getTime(), 1000);
        assertEquals(weekTitle(0), text(activity, R.id.recordTitleTextView));
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void sleepByDayShowsTheNightsFiguresAndPattern() {
        // Falling asleep takes 23:00 to 23:20, 20 minutes. Sleep runs 23:20 to 06:30, 7h 10m, less
        // the 03:00 to 03:10 waking, giving 7h 00m and one waking. The six rows give six children
        // in the pattern.
        Rows.sleep(Rows.at(1, 23, 0), DatabaseHandler.SLEEP_AWAKE);
        Rows.sleep(Rows.at(1, 23, 20), DatabaseHandler.SLEEP_LIGHT);
        Rows.sleep(Rows.at(0, 1, 0), DatabaseHandler.SLEEP_DEEP);
        Rows.sleep(Rows.at(0, 3, 0), DatabaseHandler.SLEEP_AWAKE);
        Rows.sleep(Rows.at(0, 3, 10), DatabaseHandler.SLEEP_LIGHT);
        Rows.sleep(Rows.at(0, 6, 30), DatabaseHandler.SLEEP_AWAKE);
        MainActivity activity = open();
        click(activity, R.id.selectorImageView, R.id.sleepSelect);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.graphSleepDayView).getVisibility());
        assertEquals("Fell asleep in 20 min", text(activity, R.id.fall_asleep_in_textView));
        assertEquals("Slept 7h 00m", text(activity, R.id.timeSlept_textView));
        assertEquals("Woke up 1 times", text(activity, R.id.wakeUpCount_textView));
        assertEquals("Asleep at 23:20", text(activity, R.id.sleepTime_textView));
        assertEquals("Awake at 06:30", text(activity, R.id.awakeTime_textView));
        assertEquals(6, ((ViewGroup)activity.findViewById(R.id.graph1)).getChildCount());

        // The day before has no rows, so the figures show -- and the pattern is empty.
        click(activity, R.id.prevButton);
        assertEquals("--", text(activity, R.id.timeSlept_textView));
        assertEquals("--", text(activity, R.id.awakeTime_textView));
        assertEquals(0, ((ViewGroup)activity.findViewById(R.id.graph1)).getChildCount());
    }

    @Test
    public void badgesMarkActiveHoursAndCountTheDaysThatReachedEachGoal() {
        // Today adds up to 20 + 10 = 30 minutes and 10000 steps; the day a week back adds up to 5
        // minutes and 12000 steps.
        Rows.activity(Rows.at(0, 7, 0), 6000, 4, 300, 20);
        Rows.activity(Rows.at(0, 9, 0), 4000, 3, 200, 10);
        Rows.activity(Rows.at(7, 9, 0), 12000, 8, 600, 5);
        MainActivity activity = open();
        ViewGroup cells = (ViewGroup)activity.findViewById(R.id.badgeViewForDay);
        // One cell per hour; hour 7 has a row and is coloured, hour 8 has none.
        assertEquals(24, cells.getChildCount());
        assertEquals(Utilities.ACTIVITY_BADGE_COLOR, ((ColorDrawable)cells.getChildAt(7).getBackground()).getColor());
        assertFalse(Utilities.ACTIVITY_BADGE_COLOR == ((ColorDrawable)cells.getChildAt(8).getBackground()).getColor());
        assertEquals(2, ((ViewGroup)activity.findViewById(R.id.overlayBadgeViewForDay)).getChildCount());
        click(activity, R.id.prevButton);
        assertEquals(0, ((ViewGroup)activity.findViewById(R.id.overlayBadgeViewForDay)).getChildCount());

        // The week view hides the hourly cells. This week counts today for both goals. The
        // previous week, which holds the day seven days back, counts its 12000 steps but not its 5
        // minutes.
        click(activity, R.id.weekButton);
        ViewGroup badges = (ViewGroup)activity.findViewById(R.id.badgeView);
        assertEquals(View.GONE, cells.getVisibility());
        assertEquals("Activity goal: 1 days", ((TextView)badges.getChildAt(0)).getText().toString());
        assertEquals("Step goal: 1 days", ((TextView)badges.getChildAt(1)).getText().toString());
        click(activity, R.id.prevButton);
        assertEquals("Activity goal: 0 days", ((TextView)badges.getChildAt(0)).getText().toString());
        assertEquals("Step goal: 1 days", ((TextView)badges.getChildAt(1)).getText().toString());
    }

    @Test
    public void landscapeChartShowsTheSameContentAndHandsItsRangeBack() throws Exception {
        Rows.activity(Rows.at(0, 8, 0), 4000, 2.5, 150, 10);
        MainActivity activity = open();
        click(activity, R.id.weekButton, R.id.selectorImageView, R.id.stepSelect);
        View chartView = activity.findViewById(R.id.chart);
        // A tap at one point on the chart is what starts the landscape screen for a result.
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The landscape screen is built from exactly the intent the records screen started.
        RecordLandscapeActivity landscape = Robolectric.buildActivity(RecordLandscapeActivity.class, started.intent).setup().get();
        // Landscape orientation comes from the activity's manifest entry, read through the package
        // manager.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 
                landscape.getPackageManager().getActivityInfo(landscape.getComponentName(), 0).screenOrientation);
        // The chart view is the only child of the content frame.
        ShinobiChart landscapeChart = ((ChartView)((ViewGroup)landscape.findViewById(android.R.id.content)).getChildAt(0)).getShinobiChart();
        DateRange week = range(chart(activity));
        // The landscape chart must show the same window start, the same metric points and the same
        // first target value as the portrait chart.
        assertEquals(week.getMinimum(), range(landscapeChart).getMinimum());
        assertEquals(points(chart(activity), 0), points(landscapeChart, 0));
        assertEquals(points(chart(activity), 1).values().iterator().next(), points(landscapeChart, 1).values().iterator().next());

        // Moving the landscape chart a week back and finishing hands that range to the records
        // screen. That screen adopts the range, changes its title to last week and keeps the step
        // metric.
        Date minimum = new Date(week.getMinimum().getTime() - 7 * DAY);
        ((DateTimeAxis)landscapeChart.getXAxis()).requestCurrentDisplayedRange(minimum, new Date(week.getMaximum().getTime() - 7 * DAY), true, true);
        landscape.finish();
        shadowOf(activity).receiveResult(started.intent, shadowOf(landscape).getResultCode(), shadowOf(landscape).getResultIntent());
        idle();
        assertEquals(minimum, range(chart(activity)).getMinimum());
        assertEquals(weekTitle(1), text(activity, R.id.recordTitleTextView));
        assertEquals(R.drawable.step_selector, imageId(activity, R.id.selectorImageView));
    }
}
