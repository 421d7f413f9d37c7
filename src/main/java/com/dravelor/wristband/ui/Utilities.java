/*
 * Static helpers for the records screen, all sharing one mutable targetDate. prevEntryDate and
 * nextEntryDate move it by a period, and the chart, sleep and badge methods read it. presentChart
 * reads the metric's whole history, sums its hours into days (sleep shifted by 12 hours), and
 * turns the days into columns for the period. It then sets a date axis whose displayed range is
 * chartWindow around the target. The sleep views read the target's night through nightStates. The
 * badge methods count the days whose summed hours reach a target. Every query closes the database
 * itself, so a new DatabaseHandler can be made for each read.
 */
package com.dravelor.wristband.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.wristband.database.DatabaseHandler;
import com.dravelor.wristband.ui.RecordFragment.DateSelection;
import com.dravelor.wristband.ui.RecordFragment.GraphSelection;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.ShinobiChart;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The records screen's date, chart, sleep and badge work. The target date is the one date the
 * screen shows; every period is worked out from it.
 */
public class Utilities {
    public static final int ACTIVITY_BADGE_COLOR = Color.rgb(230, 110, 0);
    public static final int STEP_BADGE_COLOR = Color.rgb(30, 100, 200);
    private static final int NO_ACTIVITY_COLOR = Color.rgb(220, 220, 220);
    /** Indexed by DatabaseHandler's SLEEP_AWAKE, SLEEP_LIGHT and SLEEP_DEEP. */
    private static final int[] SLEEP_STATE_COLORS = { Color.rgb(250, 190, 40), Color.rgb(120, 170, 240), Color.rgb(20, 40, 130) };
    /**
     * The database name that every DatabaseHandler created here opens.
     */
    private static final String DATABASE_NAME = "activity_table";
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * Profile picture edge in dp; decodeFile turns it into pixels with the screen density.
     */
    private static final int PROFILE_PIC_DP = 64;

    /**
     * One Calendar shared by the whole screen, set to the moment the class loads. getTargetDate
     * hands out this same object, so a caller that changes it changes the screen's date.
     */
    private static final Calendar targetDate = Calendar.getInstance();

    public static Calendar getTargetDate() {
        return targetDate;
    }

    public static void setTargetDate(Calendar date) {
        // Only the time is copied, so the caller's Calendar is never kept here.
        targetDate.setTimeInMillis(date.getTimeInMillis());
    }

    /**
     * The newest date there is data for: now.
     */
    public static Calendar lastDate() {
        // A new Calendar on every call, at the current time.
        return Calendar.getInstance();
    }

    /**
     * The first millisecond of the day, Monday-to-Sunday week, month or year that holds date.
     */
    static Calendar periodStart(Calendar date, DateSelection dateSelection) {
        // For a Wednesday 15:00, WEEK gives Monday 00:00, MONTH gives the 1st at 00:00, YEAR gives
        // the year's first day at 00:00, and any other selection gives Wednesday 00:00.
        switch (dateSelection) {
        case WEEK:
            Calendar monday = DateUtils.getFirstMilliSecondOfDay(date);
            monday.add(Calendar.DAY_OF_YEAR, -daysSinceMonday(date));
            return monday;
        case MONTH:
            return DateUtils.getFirstDayOfMonth(date);
        case YEAR:
            return DateUtils.getFirstDayOfYear(date);
        default:
            return DateUtils.getFirstMilliSecondOfDay(date);
        }
    }

    private static int daysSinceMonday(Calendar date) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday gives (2+5)%7 = 0, Wednesday
        // gives 2 and Sunday gives (1+5)%7 = 6. This does not depend on the locale's first day of
        // the week.
        return (date.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    public static boolean hasNextDate(DateSelection dateSelection) {
        // Period starts are compared rather than times, so a target earlier today still has no
        // next day, and a target in the current week has no next week.
        return periodStart(targetDate, dateSelection).before(periodStart(lastDate(), dateSelection));
    }

    public static void checkButtonEnable(DateSelection dateSelection, ImageButton button) {
        boolean enable = hasNextDate(dateSelection);
        button.setEnabled(enable);
        // A disabled button is dimmed to alpha 80 out of 255.
        button.setImageAlpha(enable ? 255 : 80);
    }

    private static int periodField(DateSelection dateSelection) {
        switch (dateSelection) {
        case WEEK:
            // Adding one WEEK_OF_YEAR moves the date exactly seven days.
            return Calendar.WEEK_OF_YEAR;
        case MONTH:
            return Calendar.MONTH;
        case YEAR:
            return Calendar.YEAR;
        default:
            return Calendar.DAY_OF_YEAR;
        }
    }

    public static void prevEntryDate(DateSelection dateSelection) {
        // There is no lower bound; the date can go back to periods with no rows.
        targetDate.add(periodField(dateSelection), -1);
    }

    public static void nextEntryDate(GraphSelection graphSelection, DateSelection dateSelection) {
        // Calendar.add clamps the day of the month, so a month added to the 31st lands on the last
        // day of a shorter month.
        targetDate.add(periodField(dateSelection), 1);
        Calendar last = lastDate();
        // The target never goes past now. A step that would overshoot stops at the current time
        // instead.
        if (targetDate.after(last)) {
            setTargetDate(last);
        }
    }

    /**
     * The chart window around date, as RecordFragment's scrolling code makes it: a day from 00:00
     * to 01:29:59 the next day, a week from Monday -13 h to Sunday +11 h, a month from 15 days
     * before to 16 days after, a year from 6 months before to 6 months after.
     */
    static DateRange chartWindow(Calendar date, DateSelection dateSelection) {
        Calendar minimum = (Calendar)date.clone();
        Calendar maximum = (Calendar)date.clone();
        // The week window keeps the target's time of day. For Wednesday 15:00, the minimum is
        // Monday 15:00 minus 13 h = Monday 02:00, and the maximum is Sunday 15:00 plus 11 h = the
        // next Monday 02:00, exactly seven days. MONTH spans 31 days and YEAR spans 12 months,
        // both centred on the date itself.
        switch (dateSelection) {
        case DAY:
            minimum = DateUtils.getFirstMilliSecondOfDay(date);
            maximum = (Calendar)minimum.clone();
            maximum.add(Calendar.DAY_OF_YEAR, 1);
            // 90*60-1 = 5399 seconds, which is 1 h 29 min 59 s past the next midnight.
            maximum.add(Calendar.SECOND, 90 * 60 - 1);
            break;
        case WEEK:
            minimum.add(Calendar.DAY_OF_YEAR, -daysSinceMonday(date));
            minimum.add(Calendar.HOUR, -13);
            maximum.add(Calendar.DAY_OF_YEAR, 6 - daysSinceMonday(date));
            maximum.add(Calendar.HOUR, 11);
            break;
        case MONTH:
            minimum.add(Calendar.DAY_OF_YEAR, -15);
            maximum.add(Calendar.DAY_OF_YEAR, 16);
            break;
        case YEAR:
            minimum.add(Calendar.MONTH, -6);
            maximum.add(Calendar.MONTH, 6);
            break;
        }
        return new DateRange(minimum.getTime(), maximum.getTime());
    }

    /**
     * The newest window moved later, by 15 days for a year and 12 hours otherwise: a displayed
     * range that reaches its maximum is past the newest period.
     */
    static DateRange defaultRange(DateSelection dateSelection) {
        DateRange newest = chartWindow(lastDate(), dateSelection);
        // 15 days is 1,296,000,000 ms and 12 hours is 43,200,000 ms. For DAY, today's 00:00 to
        // tomorrow's 01:29:59 becomes today's 12:00 to tomorrow's 13:29:59.
        long shift = dateSelection == DateSelection.YEAR ? 15 * 24 * HOUR : 12 * HOUR;
        return new DateRange(new Date(newest.getMinimum().getTime() + shift), new Date(newest.getMaximum().getTime() + shift));
    }

    /**
     * Shows the target date's window of the metric's whole history: by day each hour's running
     * total, by week and month each day's total, by year each month's average day; sleep in
     * minutes slept. A line series marks the daily target.
     */
    public static void presentChart(Context context, ChartView chartView, DateSelection dateSelection, GraphSelection graphSelection, int target) {
        ShinobiChart chart = chartView.getShinobiChart();
        DateRange window = chartWindow(targetDate, dateSelection);
        // The axis's default range is the shifted newest window, and the target's window is
        // requested as what is shown first.
        DateTimeAxis xAxis = new DateTimeAxis(defaultRange(dateSelection));
        xAxis.requestCurrentDisplayedRange(window.getMinimum(), window.getMaximum(), false, false);
        chart.setXAxis(xAxis);

        // Starts at the epoch, so every call reads the metric's whole history up to the end of
        // today, not just the window.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(0);
        TreeMap<Long, Double> hourly = hourlyValues(new DatabaseHandler(context, DATABASE_NAME, null, 1), graphSelection, first,
                DateUtils.getLastMilliSecondOfDay(lastDate()));
        // A night's sleep counts for the day it ends in.
        TreeMap<Long, Double> days = dailySums(hourly, graphSelection == GraphSelection.SLEEP ? 12 * HOUR : 0);
        TreeMap<Date, Double> columns = new TreeMap<Date, Double>();
        Calendar calendar = Calendar.getInstance();
        switch (dateSelection) {
        case DAY:
            // Each day with data gets 24 columns of running totals from midnight. With 1200 steps
            // at 07, 3400 at 09 and 800 at 12, the hours 00 to 06 show 0, 07 to 08 show 1200, 09
            // to 11 show 4600, and 12 to 23 show 5400.
            for (long day : dailySums(hourly, 0).keySet()) {
                calendar.setTimeInMillis(day);
                double total = 0;
                for (int hour = 0; hour < 24; hour++) {
                    // Both hourly keys and calendar are hour starts in milliseconds in the default
                    // zone, so an hour with rows is always found here.
                    Double value = hourly.get(calendar.getTimeInMillis());
                    total += value == null ? 0 : value;
                    columns.put(calendar.getTime(), total);
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                }
            }
            break;
        case WEEK:
        case MONTH:
            // Each day's total is placed at that day's midnight.
            for (Map.Entry<Long, Double> day : days.entrySet()) {
                columns.put(new Date(day.getKey()), day.getValue());
            }
            break;
        case YEAR:
            // Each month stores its sum and the number of days that have data. The average divides
            // by days with data only, so days of 4000 and 6000 give 5000, however many days the
            // month has.
            TreeMap<Long, double[]> months = new TreeMap<Long, double[]>();
            for (Map.Entry<Long, Double> day : days.entrySet()) {
                calendar.setTimeInMillis(day.getKey());
                // Each day is keyed by the midnight of its month's first day.
                long month = DateUtils.getFirstDayOfMonth(calendar).getTimeInMillis();
                double[] sumAndCount = months.get(month);
                if (sumAndCount == null) {
                    sumAndCount = new double[2];
                    months.put(month, sumAndCount);
                }
                sumAndCount[0] += day.getValue();
                sumAndCount[1]++;
            }
            for (Map.Entry<Long, double[]> month : months.entrySet()) {
                columns.put(new Date(month.getKey()), month.getValue()[0] / month.getValue()[1]);
            }
            break;
        }
        chart.addSeries(new ColumnSeries(columns));

        // The target line has points at both window edges and at every column's x. It therefore
        // crosses the whole displayed window and meets each column. Shared x values are simply
        // written again with the same value.
        TreeMap<Date, Double> targetLine = new TreeMap<Date, Double>();
        targetLine.put(window.getMinimum(), (double)target);
        targetLine.put(window.getMaximum(), (double)target);
        for (Date x : columns.keySet()) {
            targetLine.put(x, (double)target);
        }
        chart.addSeries(new LineSeries(targetLine));
    }

    /**
     * The metric's sum for each hour from first to last, keyed by the hour's first millisecond.
     */
    private static TreeMap<Long, Double> hourlyValues(DatabaseHandler db, GraphSelection graphSelection, Calendar first, Calendar last) {
        // Any selection not listed here charts activity minutes.
        switch (graphSelection) {
        case STEPS:
            return db.getHourlySums(DatabaseHandler.KEY_STEPS, first, last);
        case DISTANCE:
            return db.getHourlySums(DatabaseHandler.KEY_DISTANCE, first, last);
        case CALORIE_BURNED:
            return db.getHourlySums(DatabaseHandler.KEY_CALORIES, first, last);
        case SLEEP:
            // The minutes slept in each sleep row count for the hour it starts in.
            TreeMap<Long, Integer> states = db.getSleepStates(first, last);
            TreeMap<Long, Double> minutes = new TreeMap<Long, Double>();
            Calendar hour = Calendar.getInstance();
            // A row lasts until the next row's timestamp, so the last row has no length and is
            // skipped, and awake rows add nothing. Light sleep at 23:40 followed by a row at 00:10
            // adds 30 minutes to the 23:00 hour, even when the span runs past the hour.
            for (Map.Entry<Long, Integer> row : states.entrySet()) {
                Long next = states.higherKey(row.getKey());
                if (next != null && row.getValue() != DatabaseHandler.SLEEP_AWAKE) {
                    hour.setTimeInMillis(row.getKey());
                    hour.set(Calendar.MINUTE, 0);
                    hour.set(Calendar.SECOND, 0);
                    hour.set(Calendar.MILLISECOND, 0);
                    addTo(minutes, hour.getTimeInMillis(), (double)(next - row.getKey()) / MINUTE);
                }
            }
            return minutes;
        default:
            return db.getHourlySums(DatabaseHandler.KEY_ACTIVITY_MINUTES, first, last);
        }
    }

    /**
     * Adds up hourly values by the day that each hour, moved later by offset, falls on.
     */
    private static TreeMap<Long, Double> dailySums(TreeMap<Long, Double> hourly, long offset) {
        TreeMap<Long, Double> days = new TreeMap<Long, Double>();
        Calendar day = Calendar.getInstance();
        for (Map.Entry<Long, Double> hour : hourly.entrySet()) {
            // The offset only picks the day; the sum still comes from the hour's own value.
            day.setTimeInMillis(hour.getKey() + offset);
            addTo(days, DateUtils.getFirstMilliSecondOfDay(day).getTimeInMillis(), hour.getValue());
        }
        return days;
    }

    private static void addTo(TreeMap<Long, Double> sums, long key, double value) {
        // A key's first value starts its sum, and later values are added to it.
        Double sum = sums.get(key);
        sums.put(key, sum == null ? value : sum + value);
    }

    private static int daysReaching(TreeMap<Long, Double> hourly, int target) {
        int count = 0;
        for (double sum : dailySums(hourly, 0).values()) {
            // Only days that have rows appear in dailySums, so a target of 0 counts the days with
            // data, not every day in the range.
            if (sum >= target) {
                count++;
            }
        }
        return count;
    }

    /**
     * The target date's night: the sleep rows from 12:00 the day before to 12:00 that day.
     */
    private static TreeMap<Long, Integer> nightStates(Context context) {
        // The window runs from 12:00 the day before to 12:00 on the target day, both included, so
        // a row at exactly 12:00 also belongs to the next night.
        Calendar last = DateUtils.getFirstMilliSecondOfDay(targetDate);
        last.set(Calendar.HOUR_OF_DAY, 12);
        Calendar first = (Calendar)last.clone();
        first.add(Calendar.DAY_OF_YEAR, -1);
        return new DatabaseHandler(context, DATABASE_NAME, null, 1).getSleepStates(first, last);
    }

    /**
     * The night's figures: how long it took to fall asleep, time slept, how often the sleeper
     * woke and slept again, when sleep began and when it ended. A night without sleep shows none.
     */
    public static void updateSleepDayViewTextViews(Context context, TextView fallAsleepIn, TextView timeSlept,
                                                   TextView wakeUpCount, TextView sleepTime, TextView awakeTime) {
        TreeMap<Long, Integer> states = nightStates(context);
        Long sleepStart = null;
        Long sleepEnd = null;
        long slept = 0;
        int wakeUps = 0;
        Map.Entry<Long, Integer> previous = null;
        // Rows are read in pairs. When the earlier row of a pair is asleep, the gap is added to
        // slept and sleepEnd moves to the later row. When the pair goes from awake to asleep after
        // sleep has already begun, it counts as a wake-up. For example, take awake 22:00, light
        // 22:20, awake 02:00, deep 02:10, awake 06:30. Sleep starts after 20 minutes, slept is 3 h
        // 40 + 4 h 20 = 8 h, there is 1 wake-up, asleep is 22:20 and awake is 06:30.
        for (Map.Entry<Long, Integer> row : states.entrySet()) {
            boolean asleep = row.getValue() != DatabaseHandler.SLEEP_AWAKE;
            if (previous != null && previous.getValue() != DatabaseHandler.SLEEP_AWAKE) {
                slept += row.getKey() - previous.getKey();
                sleepEnd = row.getKey();
            }
            else if (previous != null && asleep && sleepStart != null) {
                wakeUps++;
            }
            if (asleep && sleepStart == null) {
                sleepStart = row.getKey();
            }
            previous = row;
        }
        // This covers both a night with no rows and a night with only awake rows.
        if (sleepStart == null) {
            for (TextView textView : new TextView[] { fallAsleepIn, timeSlept, wakeUpCount, sleepTime, awakeTime }) {
                textView.setText("--");
            }
            return;
        }
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        // Measured from the window's first row and truncated to whole minutes. firstKey always
        // exists here because sleepStart came from a row.
        fallAsleepIn.setText("Fell asleep in " + (sleepStart - states.firstKey()) / MINUTE + " min");
        // For example, 29,400,000 ms gives "Slept 8h 10m".
        timeSlept.setText(String.format("Slept %dh %02dm", slept / HOUR, slept % HOUR / MINUTE));
        wakeUpCount.setText("Woke up " + wakeUps + " times");
        sleepTime.setText("Asleep at " + clock.format(new Date(sleepStart)));
        // A night that ends asleep has no wake-up time yet.
        boolean endsAwake = previous.getValue() == DatabaseHandler.SLEEP_AWAKE;
        // When the last row is awake and sleep began, some asleep row had a row after it, so
        // sleepEnd is always set here.
        awakeTime.setText(endsAwake ? "Awake at " + clock.format(new Date(sleepEnd)) : "--");
    }

    /**
     * One view per sleep row of the night, as wide as the row lasts and coloured by its state.
     */
    public static void populateSleepPatternGraph(Context context, ViewGroup graph) {
        // The graph is rebuilt from scratch on each call.
        graph.removeAllViews();
        TreeMap<Long, Integer> states = nightStates(context);
        for (Map.Entry<Long, Integer> row : states.entrySet()) {
            Long next = states.higherKey(row.getKey());
            View part = new View(context);
            // The state indexes a three-colour array, so only 0, 1 or 2 can be drawn.
            part.setBackgroundColor(SLEEP_STATE_COLORS[row.getValue()]);
            // Widths follow the minutes each row lasts: rows of 30 and 90 minutes take a quarter
            // and three quarters. The last row has no end, gets weight 0 and takes no width.
            graph.addView(part, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                    next == null ? 0 : (float)(next - row.getKey()) / MINUTE));
        }
    }

    /**
     * The target day: one cell per hour, coloured where the hour has activity minutes, and on the
     * overlay a badge for each goal the day reached.
     */
    public static void presentBadgeViewByDay(Context context, ViewGroup dayBadgeView, ViewGroup overlayView, DatabaseHandler db,
                                             int hours, int targetActivity, int targetStep) {
        Calendar first = DateUtils.getFirstMilliSecondOfDay(targetDate);
        Calendar last = DateUtils.getLastMilliSecondOfDay(targetDate);
        TreeMap<Long, Double> activeMinutes = db.getHourlySums(DatabaseHandler.KEY_ACTIVITY_MINUTES, first, last);

        dayBadgeView.removeAllViews();
        Calendar hour = (Calendar)first.clone();
        // Draws hours cells from midnight, and with 24 it covers the day. An hour is coloured only
        // when its activity minutes sum above 0.
        for (int i = 0; i < hours; i++) {
            Double minutes = activeMinutes.get(hour.getTimeInMillis());
            View cell = new View(context);
            cell.setBackgroundColor(minutes != null && minutes > 0 ? ACTIVITY_BADGE_COLOR : NO_ACTIVITY_COLOR);
            dayBadgeView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }

        overlayView.removeAllViews();
        // Over a single day the count is 0 or 1. Activity minutes of 12 + 25 + 6 = 43 reach a
        // target of 30, so the badge shows.
        if (daysReaching(activeMinutes, targetActivity) > 0) {
            overlayView.addView(createBadge(context, ACTIVITY_BADGE_COLOR, "Activity goal"));
        }
        if (daysReaching(db.getHourlySums(DatabaseHandler.KEY_STEPS, first, last), targetStep) > 0) {
            overlayView.addView(createBadge(context, STEP_BADGE_COLOR, "Step goal"));
        }
    }

    /**
     * How many days from first to last reached the activity target and the step target.
     */
    public static BadgeData calculateBadgeData(Context context, DatabaseHandler db, int targetActivity, int targetStep,
                                               Calendar first, Calendar last) {
        // Two separate queries over the same range: one sums activity minutes and one sums steps,
        // each counted against its own target.
        return new BadgeData(daysReaching(db.getHourlySums(DatabaseHandler.KEY_ACTIVITY_MINUTES, first, last), targetActivity),
                daysReaching(db.getHourlySums(DatabaseHandler.KEY_STEPS, first, last), targetStep));
    }

    static TextView createBadge(Context context, int color, String text) {
        TextView badge = new TextView(context);
        badge.setBackgroundColor(color);
        badge.setTextColor(Color.WHITE);
        // setPadding takes pixels, so the padding does not change with screen density.
        badge.setPadding(12, 4, 12, 4);
        badge.setText(text);
        return badge;
    }

    /**
     * The picture in file, decoded at the largest power-of-two reduction that still covers the
     * profile picture's size on this screen.
     */
    public static Bitmap decodeFile(File file, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // For example, 64 dp at density 2 gives 128 pixels.
        int size = (int)(PROFILE_PIC_DP * context.getResources().getDisplayMetrics().density);
        int scale = 1;
        // The scale doubles while halving again would still leave both sides at least size. A
        // 1000×800 picture with size 128 stops at 4 (250×200), because 8 would give a width of
        // 125.
        while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size) {
            scale *= 2;
        }
        // New options, so inJustDecodeBounds is false again and this decode loads the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
