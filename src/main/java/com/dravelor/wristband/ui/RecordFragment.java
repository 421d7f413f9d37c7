/*
 * Shows one metric (activity minutes, steps, distance, calories or sleep) on a chart over a day,
 * week, month or year, with a date title, a badge summary and previous/next navigation. The fields
 * mDateSelection and mGraphSelection, together with the target date read and written through
 * Utilities.setTargetDate and Utilities.getTargetDate, are the shared state. Each handler changes
 * that state first and then calls updateTitle, updateGraph and updateBadgeView. Buttons and swipes
 * move the chart's x-axis by requesting a new displayed range. The axis motion listener then runs
 * syncDateTextView, which derives the target date and title from the range actually shown and,
 * once motion stops, refreshes badges and the next button. Day-view sleep is the one case drawn
 * outside the chart, in a separate sleep view.
 */
package com.dravelor.wristband.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelor.wristband.database.DatabaseHandler;
import com.dravelor.wristband.ui.activity.MainActivity;
import com.dravelor.wristband.ui.le.os.R;
import com.shinobicontrols.charts.Axis;
import com.shinobicontrols.charts.Axis.MotionState;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.ShinobiChart.OnAxisMotionStateChangeListener;
import com.shinobicontrols.charts.ShinobiChart.OnGestureListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for the record screen. onCreateView must run before any handler or public method here,
 * because they dereference the views and chartView that it looks up.
 */
public class RecordFragment extends Fragment {
    /**
     * Icon of the current metric. Tapping it shows or hides mGraphSelectionLayout, the panel that
     * holds the five metric choices.
     */
    private ImageView mGraphSelectorImageView = null;
    private LinearLayout mGraphSelectionLayout = null;
    /**
     * The five metric choices inside the selection panel. imageListener and updateContent give the
     * active one its selected drawable and the other four their unselected drawable.
     */
    private ImageView mActivityMinSelectorImageView = null;
    private ImageView mStepSelectorImageView = null;
    private ImageView mDistanceSelectorImageView = null;
    private ImageView mCalorieBurnedSelectorImageView = null;
    private ImageView mSleepSelectorImageView = null;
    /**
     * Period tabs. The active tab is coloured orange and the other three black, in every place the
     * period changes.
     */
    private TextView mDayTextView = null;
    private TextView mWeekTextView = null;
    private TextView mMonthTextView = null;
    private TextView mYearTextView = null;
    public DateSelection mDateSelection = DateSelection.DAY;  // default is DAY-button
    public GraphSelection mGraphSelection = GraphSelection.ACTIVITY_TIME;  // default is ACTIVITY MINUTES
    /**
     * Period navigation buttons. The enabled state of mNextButton comes from
     * Utilities.checkButtonEnable, except in loadPrevEntry, which always re-enables it.
     */
    private ImageButton mPrevButton = null;
    private ImageButton mNextButton = null;
    /**
     * Date title, rewritten by updateTitle and syncDateTextView. Tapping it jumps back to the
     * latest date through refresh.
     */
    private TextView mRecordTitleView = null;
    /**
     * Shows the label of the active period. Tapping it steps to the next period in the cycle set
     * up in initialSetting.
     */
    private TextView mDateTextView = null;
    /**
     * Container of the chart. It receives swipe and tap gestures through swipeListener.
     */
    private ViewGroup mGraphView = null;
    /**
     * Shown in place of mGraphView only when SLEEP is viewed by DAY (see handleSpecialSleepGraph).
     */
    private ViewGroup mSleepGraphDayView = null;
    /**
     * Holder filled by Utilities.populateSleepPatternGraph for the day sleep view.
     */
    private ViewGroup mSleepGraphDayContentView = null;
    /**
     * Text views of the day sleep view, filled together by Utilities.updateSleepDayViewTextViews.
     */
    private TextView mFallAsleepInTextView = null;
    private TextView mTimeSleptTextView = null;
    private TextView mWakeUpCountTextView = null;
    private TextView mSleepTimeTextView = null;
    private TextView mAwakeTimeTextView = null;
    /**
     * Gets a bitmap decoded from the file path stored under the profile picture preference, if
     * that path is non-empty.
     */
    private ImageView mProfilePicImageView = null;

    /**
     * Badge summary used for WEEK, MONTH and YEAR. mDayBadgeView and its overlay are used for DAY
     * instead, and the two sets are never visible together.
     */
    private BadgeView mBadgeView = null;
    private ViewGroup mDayBadgeView = null;
    private ViewGroup mDayBadgeOverlayView = null;

    /**
     * Period and metric choices. Every switch in this class has one branch per constant.
     */
    public static enum DateSelection {DAY, WEEK, MONTH, YEAR};
    public static enum GraphSelection {ACTIVITY_TIME, STEPS, DISTANCE, CALORIE_BURNED, SLEEP};

    /**
     * Null until onCreateView runs, which is why onPause and onResume check it.
     */
    private ChartView chartView = null;
    /**
     * The inflated root view, assigned after initialSetting. It is passed to
     * BadgeView.updateBadgeImageViews so the badge images can be found.
     */
    private View rootView;

    // swipe listener with four movement directions
    private OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {

        // A right swipe (finger moving right) steps back one period. Returning true marks the
        // gesture as handled.
        @Override
        public boolean onSwipeRight() {
            loadPrevEntry();
            return true;
        }

        @Override
        public boolean onSwipeLeft() {
            // Stepping forward is allowed only while Utilities.hasNextDate reports a later period.
            // A left swipe on the latest period is still consumed but changes nothing.
            if (Utilities.hasNextDate(mDateSelection)) {
                loadNextEntry();
            }
            return true;
        }

        // A single tap on the chart area opens the landscape view. The host activity is cast to
        // MainActivity, so this fragment must be attached to one.
        @Override
        public boolean onTap() {
            ((MainActivity)getActivity()).showRecordLandscapeActivity();
            return true;
        }
    };

    /**
     * Shared by all five metric choices. It works out which one was tapped by comparing the
     * clicked view with each field.
     */
    private OnClickListener imageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs over all five choices, so exactly the tapped one ends up with its selected
            // drawable, whatever was selected before.
            changeImage(v, mActivityMinSelectorImageView, R.drawable.activity_minute_unselected, R.drawable.activity_minute_selected);
            changeImage(v, mStepSelectorImageView, R.drawable.step_unselected, R.drawable.step_selected);
            changeImage(v, mDistanceSelectorImageView, R.drawable.distance_unselected, R.drawable.distance_selected);
            changeImage(v, mCalorieBurnedSelectorImageView, R.drawable.calorie_burned_unselected, R.drawable.calorie_burned_selected);
            changeImage(v, mSleepSelectorImageView, R.drawable.sleep_unselected, R.drawable.sleep_selected);

            // Change title image
            if (v == mActivityMinSelectorImageView) {
                // The title and graph are redrawn only when the metric actually changes. Tapping
                // the current metric again just closes the panel below.
                if (mGraphSelection != GraphSelection.ACTIVITY_TIME) {
                    mGraphSelectorImageView.setImageResource(R.drawable.activity_minute_selector);
                    mGraphSelection = GraphSelection.ACTIVITY_TIME;
                    updateTitle();
                    updateGraph();
                }
            }
            else if (v == mStepSelectorImageView) {
                if (mGraphSelection != GraphSelection.STEPS) {
                    mGraphSelectorImageView.setImageResource(R.drawable.step_selector);
                    mGraphSelection = GraphSelection.STEPS;
                    updateTitle();
                    updateGraph();
                }
            }
            else if (v == mDistanceSelectorImageView) {
                if (mGraphSelection != GraphSelection.DISTANCE) {
                    mGraphSelectorImageView.setImageResource(R.drawable.distance_selector);
                    mGraphSelection = GraphSelection.DISTANCE;
                    updateTitle();
                    updateGraph();
                }
            }
            else if (v == mCalorieBurnedSelectorImageView) {
                if (mGraphSelection != GraphSelection.CALORIE_BURNED) {
                    mGraphSelectorImageView.setImageResource(R.drawable.calorie_burned_selector);
                    mGraphSelection = GraphSelection.CALORIE_BURNED;
                    updateTitle();
                    updateGraph();
                }
            }
            else if (v == mSleepSelectorImageView) {
                if (mGraphSelection != GraphSelection.SLEEP) {
                    mGraphSelectorImageView.setImageResource(R.drawable.sleep_selector);
                    mGraphSelection = GraphSelection.SLEEP;
                    updateTitle();
                    updateGraph();
                }
            }

            // Hide the graph layout
            mGraphSelectionLayout.setAlpha(0.0f);
            // The panel is hidden in every case. Alpha 0 matches the test in the selector toggle,
            // so the next tap on the icon fades it in again.
            mGraphSelectionLayout.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Shared by the four period tabs. Each branch recolours the tabs, resets the target date and
     * redraws.
     */
    private OnClickListener dateChangeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mDayTextView) {
                // Tapping the tab that is already active does nothing, so the current position in
                // time is kept.
                if (mDateSelection != DateSelection.DAY) {
                    mDateSelection = DateSelection.DAY;
                    mDayTextView.setTextColor(getResources().getColor(R.color.orange));
                    mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                    mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                    mYearTextView.setTextColor(getResources().getColor(R.color.black));
                    // A new period always opens on Utilities.lastDate(). updateTitle reads
                    // Utilities.getTargetDate, so the target is set before the title, the next
                    // button and the graph are updated.
                    Utilities.setTargetDate(Utilities.lastDate());
                    updateTitle();
                    Utilities.checkButtonEnable(mDateSelection, mNextButton);
                    mDateTextView.setText(getString(R.string.tab_day));
                    // updateGraph comes before updateBadgeView because the WEEK badges read the
                    // chart's displayed range, which presentChart sets up.
                    updateGraph();
                    updateBadgeView();
                }
            }
            else if (v == mWeekTextView) {
                if (mDateSelection != DateSelection.WEEK) {
                    mDateSelection = DateSelection.WEEK;
                    mDayTextView.setTextColor(getResources().getColor(R.color.black));
                    mWeekTextView.setTextColor(getResources().getColor(R.color.orange));
                    mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                    mYearTextView.setTextColor(getResources().getColor(R.color.black));
                    Utilities.setTargetDate(Utilities.lastDate());
                    updateTitle();
                    Utilities.checkButtonEnable(mDateSelection, mNextButton);
                    mDateTextView.setText(getString(R.string.tab_week));
                    updateGraph();
                    updateBadgeView();
                }
            }
            else if (v == mMonthTextView) {
                if (mDateSelection != DateSelection.MONTH) {
                    mDateSelection = DateSelection.MONTH;
                    mDayTextView.setTextColor(getResources().getColor(R.color.black));
                    mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                    mMonthTextView.setTextColor(getResources().getColor(R.color.orange));
                    mYearTextView.setTextColor(getResources().getColor(R.color.black));
                    Utilities.setTargetDate(Utilities.lastDate());
                    updateTitle();
                    Utilities.checkButtonEnable(mDateSelection, mNextButton);
                    mDateTextView.setText(getString(R.string.tab_month));
                    updateGraph();
                    updateBadgeView();
                }
            }
            else if (v == mYearTextView) {
                if (mDateSelection != DateSelection.YEAR) {
                    mDateSelection = DateSelection.YEAR;
                    mDayTextView.setTextColor(getResources().getColor(R.color.black));
                    mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                    mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                    mYearTextView.setTextColor(getResources().getColor(R.color.orange));
                    Utilities.setTargetDate(Utilities.lastDate());
                    updateTitle();
                    Utilities.checkButtonEnable(mDateSelection, mNextButton);
                    mDateTextView.setText(getString(R.string.tab_year));
                    updateGraph();
                    updateBadgeView();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.record_fragment_activity, null);

        // Looks up the metric selector views. These lookups must come before the listeners below
        // are attached to them.
        mGraphSelectorImageView = (ImageView)v.findViewById(R.id.selectorImageView);
        mGraphSelectionLayout = (LinearLayout)v.findViewById(R.id.selectionLayout);
        mActivityMinSelectorImageView = (ImageView)v.findViewById(R.id.activeMinSelect);
        mStepSelectorImageView = (ImageView)v.findViewById(R.id.stepSelect);
        mDistanceSelectorImageView = (ImageView)v.findViewById(R.id.distanceSelect);
        mCalorieBurnedSelectorImageView = (ImageView)v.findViewById(R.id.calorieBurnedSelect);
        mSleepSelectorImageView = (ImageView)v.findViewById(R.id.sleepSelect);
        mProfilePicImageView = (ImageView)v.findViewById(R.id.profileImageView);

        // The panel starts transparent, which the toggle below reads as "closed".
        mGraphSelectionLayout.setAlpha(0);

        // Toggles the metric panel. Alpha is the open/closed flag here.
        mGraphSelectorImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // An exact float comparison is enough because this class only ever sets the
                // panel's alpha to exactly 0 or 1. The fade-in animation is a view animation and
                // does not change getAlpha. Any other value would make a tap do nothing.
                if (mGraphSelectionLayout.getAlpha() == 0) {
                    Animation fadeIn =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                    mGraphSelectionLayout.startAnimation(fadeIn);
                    mGraphSelectionLayout.setAlpha(1);
                    mGraphSelectionLayout.setVisibility(View.VISIBLE);
                }
                else if (mGraphSelectionLayout.getAlpha() == 1) {
                    mGraphSelectionLayout.setAlpha(0);
                    mGraphSelectionLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // All five choices share one listener, which tells them apart by identity.
        mActivityMinSelectorImageView.setOnClickListener(imageListener);
        mStepSelectorImageView.setOnClickListener(imageListener);
        mDistanceSelectorImageView.setOnClickListener(imageListener);
        mCalorieBurnedSelectorImageView.setOnClickListener(imageListener);
        mSleepSelectorImageView.setOnClickListener(imageListener);

        // The period tabs. They must be found before initialSetting, which colours them.
        mDayTextView = (TextView)v.findViewById(R.id.dayButton);
        mWeekTextView = (TextView)v.findViewById(R.id.weekButton);
        mMonthTextView = (TextView)v.findViewById(R.id.monthButton);
        mYearTextView = (TextView)v.findViewById(R.id.yearButton);

        mDayTextView.setOnClickListener(dateChangeListener);
        mWeekTextView.setOnClickListener(dateChangeListener);
        mMonthTextView.setOnClickListener(dateChangeListener);
        mYearTextView.setOnClickListener(dateChangeListener);

        // Title and period label, both used by initialSetting and updateTitle.
        mRecordTitleView = (TextView)v.findViewById(R.id.recordTitleTextView);
        mDateTextView = (TextView)v.findViewById(R.id.dateTextView);

        mPrevButton = (ImageButton)v.findViewById(R.id.prevButton);
        mNextButton = (ImageButton)v.findViewById(R.id.nextButton);

        // Day sleep view and its detail text views, filled by updateGraph when SLEEP is viewed by
        // DAY.
        mSleepGraphDayView = (ViewGroup)v.findViewById(R.id.graphSleepDayView);
        mSleepGraphDayContentView = (ViewGroup)v.findViewById(R.id.graph1);
        mFallAsleepInTextView = (TextView)v.findViewById(R.id.fall_asleep_in_textView);
        mTimeSleptTextView = (TextView)v.findViewById(R.id.timeSlept_textView);
        mWakeUpCountTextView = (TextView)v.findViewById(R.id.wakeUpCount_textView);
        mSleepTimeTextView = (TextView)v.findViewById(R.id.sleepTime_textView);
        mAwakeTimeTextView = (TextView)v.findViewById(R.id.awakeTime_textView);

        // Tapping the title resets the target to the latest date and redraws everything through
        // refresh.
        mRecordTitleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.setTargetDate(Utilities.lastDate());
                refresh();
            }
        });

        // Goes back one period. There is no check here, unlike going forward.
        mPrevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPrevEntry();
            }

        });
        // Goes forward one period. A disabled button receives no clicks, so checkButtonEnable is
        // what stops moves past the latest period.
        mNextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadNextEntry();
            }

        });

        mGraphView = (ViewGroup)v.findViewById(R.id.graphRecordView);
        // Swipes and taps on the chart container go through the shared gesture listener.
        mGraphView.setOnTouchListener(swipeListener);

        // The same listener is attached to the sleep view, so navigation still works when the
        // chart is swapped out for day sleep.
        mSleepGraphDayView.setOnTouchListener(swipeListener);
        mBadgeView = (BadgeView)v.findViewById(R.id.badgeView);
        mDayBadgeView = (ViewGroup)v.findViewById(R.id.badgeViewForDay);
        mDayBadgeOverlayView = (ViewGroup)v.findViewById(R.id.overlayBadgeViewForDay);
        // The day badge overlay starts hidden. setUpDayBadgeView makes it visible when badges are
        // shown by day.
        mDayBadgeOverlayView.setVisibility(View.GONE);

        // initialSetting uses only the tab, title and selector views found above. It touches
        // neither the chart nor rootView, both of which are still unset at this point.
        initialSetting();

        rootView = v;
        // Defers the first badge and graph update until the view hierarchy has been laid out. By
        // then onCreateView has returned and chartView is assigned.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so this body runs only once, after the first
                // layout pass, and not on every later layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Badges are computed before the graph is rebuilt here. For WEEK they read
                // whatever range the chart is showing at that moment.
                updateBadgeView();
                updateGraph();
            }
        });

        // The chart control inside the layout. Its x-axis range is what all period navigation
        // manipulates.
        chartView = (ChartView)v.findViewById(R.id.chart);

        ShinobiChart sChart = chartView.getShinobiChart();
        // Of all the chart gestures, only a single tap (touch up) does anything: it opens the
        // landscape view, the same as onTap in swipeListener.
        sChart.setOnGestureListener(new OnGestureListener() {

            public void onSingleTouchUp(ShinobiChart chart, PointF position) {
                ((MainActivity)getActivity()).showRecordLandscapeActivity();
            }

            // The remaining gesture callbacks are deliberate no-ops.
            public void onSingleTouchDown(ShinobiChart chart, PointF position) {
            }

            public void onSwipe(ShinobiChart chart, PointF startPosition, PointF endPosition) {
            }

            @Override
            public void onSwipeEnd(ShinobiChart chart, PointF position, boolean flinging,
                                   PointF velocity) {

            }

            @Override
            public void onDoubleTapDown(ShinobiChart chart, PointF position) {
            }

            @Override
            public void onDoubleTapUp(ShinobiChart chart, PointF position) {

            }

            @Override
            public void onLongTouchDown(ShinobiChart chart, PointF position) {
            }

            @Override
            public void onLongTouchUp(ShinobiChart chart, PointF position) {
            }

            @Override
            public void onPinch(ShinobiChart chart, PointF startFocus, PointF endFocus,
                                PointF scaleFactor) {
            }

            @Override
            public void onPinchEnd(ShinobiChart chart, PointF focus, boolean flinging,
                                   PointF scaleFactor) {
            }

            @Override
            public void onSecondTouchDown(ShinobiChart chart, PointF position,
                                          PointF position2) {
            }

            @Override
            public void onSecondTouchUp(ShinobiChart chart, PointF position, PointF position2) {

            }
        });
        // Every change in the x-axis motion state re-derives the title and target date from the
        // range the chart now shows. This covers animated range requests as well as user panning.
        sChart.setOnAxisMotionStateChangeListener(new OnAxisMotionStateChangeListener() {

            @Override
            public void onAxisMotionStateChange(Axis<?, ?> axis) {
                // The y-axis has no date range, so its motion events are ignored.
                if (axis == axis.getChart().getXAxis()) {
                    syncDateTextView(axis);
                }
            }

        });

        // Default preferences hold the profile picture path and the per-metric targets.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // An empty string, the default, means no picture was chosen, and the layout's own
            // image is kept.
            String picPathStr = sharedPrefs.getString(getString(R.string.pref_profile_pic), "");
            if (!"".equals(picPathStr)) {
                // Any failure while reading or decoding the picture is swallowed, so a missing or
                // broken file leaves the default image in place.
                Bitmap myBitmap = Utilities.decodeFile(new File(picPathStr), getActivity());
                mProfilePicImageView.setImageBitmap(myBitmap);
            }
        }
        catch (Exception e) {
        }

        // Integer.valueOf throws NumberFormatException if the stored target is not an integer
        // string. This happens here, outside the try block.
        int targetActivity = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetActivity), getString(R.string.default_target_activity)));

        mGraphView.setVisibility(View.GONE);
        // Draws the first chart for the defaults, DAY and ACTIVITY_TIME, with the activity target.
        // The global layout listener rebuilds it once layout is done.
        Utilities.presentChart(getActivity(), chartView, mDateSelection, mGraphSelection, targetActivity);
        // Brings the title and target date in line with the range presentChart chose.
        syncDateTextView(chartView.getShinobiChart().getXAxis());

        return v;
    }

    /**
     * Works out the target date and title from the chart's current x-axis range, once per period
     * type. For WEEK, MONTH and YEAR it also pulls the chart back when it shows past the default
     * range. The unchecked cast assumes the x-axis is a date axis.
     */
    @SuppressWarnings("unchecked")
    private void syncDateTextView(Axis<?, ?> axis) {
        // The range actually on screen, which may be part-way through an animation or pan.
        DateRange range = (DateRange) axis.getCurrentDisplayedRange();
        // Calendar instances to be used in the date string generation.
        Calendar keyCalendar1 = Calendar.getInstance();
        // Copies of the range ends. The WEEK branch shifts them in place to get the first and last
        // day shown.
        keyCalendar1.setTime(range.getMinimum());
        Calendar keyCalendar2 = Calendar.getInstance();
        keyCalendar2.setTime(range.getMaximum());

        switch (mDateSelection) {
        case DAY:
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(range.getMinimum());
            // Day ranges start at midnight (see loadPrevEntry), so adding 12 hours picks noon of
            // the day shown. For example, a range from midnight to 01:29:59 the next day gives
            // noon of its first day. This keeps the target inside that day even after small pans.
            currentDate.add(Calendar.HOUR, 12);

            Utilities.setTargetDate(currentDate);

            Calendar today = Calendar.getInstance();

            // now check if we're on last date
            Calendar lastHourOfToday = Calendar.getInstance();
            // Today at 23:59, used to detect a range that runs past the end of the current day.
            lastHourOfToday.set(Calendar.HOUR_OF_DAY, 23);
            lastHourOfToday.set(Calendar.MINUTE, 59);
            // If the day shown is today, the title is the "Today" string, not a date.
            if (currentDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                    currentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    currentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                mRecordTitleView.setText(getString(R.string.Today));
            }
            else if (keyCalendar2.getTimeInMillis() > lastHourOfToday.getTimeInMillis()) {
                // The range ends after 23:59 today, so the chart shows into the future. The target
                // is pinned to the current time and the title reads "Today".
                Utilities.setTargetDate(today);
                mRecordTitleView.setText(getString(R.string.Today));
            }
            else {
                // change title
                if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                    // The Japanese format is year, year marker, month number, month marker, day,
                    // day marker, using the R.string.y, m and d suffixes.
                    String day = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));
                    // Calendar months run from 0, so one is added for display.
                    int month = currentDate.get(Calendar.MONTH) + 1;
                    String year = String.valueOf(currentDate.get(Calendar.YEAR));
                    mRecordTitleView.setText(year + getString(R.string.y) + month + getString(R.string.m) + day + getString(R.string.d));
                }
                else {
                    // Other locales show "day long-month-name year", for example "5", the month's
                    // full name, then the year.
                    String day = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));
                    String month = currentDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    String year = String.valueOf(currentDate.get(Calendar.YEAR));
                    mRecordTitleView.setText(day + " " + month + " " + year);
                }
            }

            break;
        case WEEK:
            Calendar firstDayOfWeek = Calendar.getInstance();
            firstDayOfWeek.add(Calendar.DAY_OF_WEEK, 1 - firstDayOfWeek.get(Calendar.DAY_OF_WEEK) + 7);
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                firstDayOfWeek.add(Calendar.DAY_OF_WEEK, -7);
            }

            String dateStr1;
            String dateStr2;

            // need to check if we are on current date!
            if (keyCalendar2.getTimeInMillis() >= ((DateRange) axis.getDefaultRange()).getMaximum().getTime()
                    ) {
                // The range's right edge has reached or passed the default range's maximum, so a
                // range 12 hours earlier than the default is requested. When this moves the axis,
                // the motion listener calls this method again with the corrected range.
                Calendar firstDate = Calendar.getInstance();
                Calendar lastDate = Calendar.getInstance();
                firstDate.setTime(((DateRange) axis.getDefaultRange()).getMinimum());
                lastDate.setTime(((DateRange) axis.getDefaultRange()).getMaximum());
                // Both ends move back 12 hours, which keeps the span of the default range and
                // shifts it left.
                firstDate.add(Calendar.HOUR, -12);
                lastDate.add(Calendar.HOUR, -12);
                ShinobiChart sChart = chartView.getShinobiChart();
                ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(firstDate.getTime(), lastDate.getTime(),
                        true, true);
            }

            // set target date
            Calendar targetDate = Calendar.getInstance();
            // The target is the midpoint of the displayed range, computed in milliseconds. For
            // example, a range of 8 days centred on a Thursday gives that Thursday.
            targetDate.setTimeInMillis(keyCalendar1.getTimeInMillis() + ( (keyCalendar2.getTimeInMillis() - keyCalendar1.getTimeInMillis()) / 2));

            // Week ranges are requested as Monday minus 13 hours to Sunday plus 11 hours (see
            // loadPrevEntry), so adding 13 hours here gets back to the Monday shown. The target
            // was copied from the midpoint earlier, so this shift does not affect it.
            keyCalendar1.add(Calendar.HOUR, 13);
            Utilities.setTargetDate(targetDate);

            // Taking 11 hours off the right edge undoes the 11-hour padding and gives the Sunday
            // shown.
            keyCalendar2.add(Calendar.HOUR, -11);

            // Builds "short-month day" for each end, for example a short month name followed by
            // "3", joined with " - " below.
            dateStr1 = keyCalendar1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            String dateStr1a = String.valueOf(keyCalendar1.get(Calendar.DAY_OF_MONTH));
            dateStr1 += " " + dateStr1a;

            dateStr2 = keyCalendar2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            String dateStr2a = String.valueOf(keyCalendar2.get(Calendar.DAY_OF_MONTH));
            dateStr2 += " " + dateStr2a;

            // The Japanese form is month number, month marker, day, day marker for each end,
            // joined with "-".
            if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                int month1 = keyCalendar1.get(Calendar.MONTH) + 1; // January = 0 in calendar
                int month2 = keyCalendar2.get(Calendar.MONTH) + 1;
                mRecordTitleView.setText(month1 + getString(R.string.m) + dateStr1a + getString(R.string.d) + "-" + month2 + getString(R.string.m) + dateStr2a + getString(R.string.d));
            }
            else {
                mRecordTitleView.setText(dateStr1 + " - " + dateStr2);
            }

            break;
        case MONTH:
            Calendar currentDate2 = Calendar.getInstance();
            currentDate2.setTime(range.getMinimum());
            // Adding 15 days to the range start gives roughly the middle of a one-month window,
            // which becomes the target.
            currentDate2.add(Calendar.DAY_OF_YEAR, 15); // mid point of range is target date

            Utilities.setTargetDate(currentDate2);

            Calendar today2 = Calendar.getInstance();

            // need to check if we are on current date, in milliseconds!
            if (keyCalendar2.getTimeInMillis() >= ((DateRange) axis.getDefaultRange()).getMaximum().getTime()
                    ) {
                // Same right-edge check as WEEK: a range 12 hours earlier than the default one is
                // requested when the default's end is reached or passed.
                Calendar firstDate = Calendar.getInstance();
                Calendar lastDate = Calendar.getInstance();
                firstDate.setTime(((DateRange) axis.getDefaultRange()).getMinimum());
                lastDate.setTime(((DateRange) axis.getDefaultRange()).getMaximum());
                firstDate.add(Calendar.HOUR, -12);
                lastDate.add(Calendar.HOUR, -12);
                ShinobiChart sChart = chartView.getShinobiChart();
                ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(firstDate.getTime(), lastDate.getTime(),
                        true, true);
            }

            // A target in a later month of the current year, or in any later year, is replaced by
            // the current time. This stops the title naming a future month.
            if (currentDate2.get(Calendar.MONTH) > today2.get(Calendar.MONTH) && currentDate2.get(Calendar.YEAR) == today2.get(Calendar.YEAR)
                    || currentDate2.get(Calendar.YEAR) > today2.get(Calendar.YEAR)) {
                Utilities.setTargetDate(today2);
            }

            // The title is only the full month name, taken from the possibly clamped target date.
            mRecordTitleView.setText(Utilities.getTargetDate().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

            break;
        case YEAR:
            Calendar currentDate3 = Calendar.getInstance();
            currentDate3.setTime(range.getMinimum());
            // Adding 182 days to the range start gives roughly the middle of a one-year window.
            // Only its YEAR field is used for the title.
            currentDate3.add(Calendar.DAY_OF_YEAR, 182); // roughly the mid point of the year

            Utilities.setTargetDate(currentDate3);

            // need to check if we are on current date, in milliseconds!
            if (keyCalendar2.getTimeInMillis() >= ((DateRange) axis.getDefaultRange()).getMaximum().getTime()
                    ) {
                Calendar firstDate = Calendar.getInstance();
                Calendar lastDate = Calendar.getInstance();
                firstDate.setTime(((DateRange) axis.getDefaultRange()).getMinimum());
                lastDate.setTime(((DateRange) axis.getDefaultRange()).getMaximum());
                // For years the pull-back is 15 days instead of 12 hours, keeping the default span
                // but ending before the default maximum.
                firstDate.add(Calendar.DAY_OF_YEAR, -15);
                lastDate.add(Calendar.DAY_OF_YEAR, -15);
                ShinobiChart sChart = chartView.getShinobiChart();
                ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(firstDate.getTime(), lastDate.getTime(),
                        true, true);
            }

            // Japanese titles add the year marker after the number; other locales show the number
            // alone.
            if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                mRecordTitleView.setText(Utilities.getTargetDate().get(Calendar.YEAR) + getString(R.string.y));
            }
            else {
                mRecordTitleView.setText(String.valueOf(Utilities.getTargetDate().get(Calendar.YEAR)));
            }

            break;
        default:
            break;
        }

        // Badges and the next button are refreshed only when the axis has settled, not on every
        // intermediate motion state of an animation or pan.
        if (axis.getMotionState() == MotionState.STOPPED) {
            // call these methods only when motion is stopped
            updateBadgeView();
            Utilities.checkButtonEnable(mDateSelection, mNextButton);
        }
    }

    /**
     * Jumps to the latest date and redraws title, badges and graph. The title tap uses it and it
     * is public for outside callers. The next button state is checked last, once the target has
     * been reset.
     */
    public void refresh() {
        Utilities.setTargetDate(Utilities.lastDate());
        updateTitle();
        updateBadgeView();
        updateGraph();
        Utilities.checkButtonEnable(mDateSelection, mNextButton);
    }

    /**
     * Sets the defaults shown at creation, DAY and ACTIVITY_TIME, without touching the chart. It
     * also attaches the listener that makes the period label cycle through the periods.
     */
    private void initialSetting() {
        mDayTextView.setTextColor(getResources().getColor(R.color.orange));
        mWeekTextView.setTextColor(getResources().getColor(R.color.black));
        mMonthTextView.setTextColor(getResources().getColor(R.color.black));
        mYearTextView.setTextColor(getResources().getColor(R.color.black));

        // Matches the field defaults, so the first chart drawn and the tab colours agree even if
        // the fields were changed before the view was created.
        mGraphSelection = GraphSelection.ACTIVITY_TIME;
        mDateSelection = DateSelection.DAY;

        // The metric panel starts hidden. Its alpha was already set to 0 in onCreateView.
        mGraphSelectionLayout.setVisibility(View.INVISIBLE);

        Utilities.setTargetDate(Utilities.lastDate());
        updateTitle();
        Utilities.checkButtonEnable(mDateSelection, mNextButton);
        mDateTextView.setText(getString(R.string.tab_day));
        // Each tap on the period label moves one step round the cycle DAY, WEEK, MONTH, YEAR and
        // back to DAY. Each step does the same work as tapping the matching tab.
        mDateTextView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                switch(mDateSelection) {
                case DAY:
                    {
                        // DAY goes to WEEK: recolour the tabs, reset to the latest date, then
                        // update title, button, label, graph and badges in that order.
                        mDateSelection = DateSelection.WEEK;
                        mDayTextView.setTextColor(getResources().getColor(R.color.black));
                        mWeekTextView.setTextColor(getResources().getColor(R.color.orange));
                        mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                        mYearTextView.setTextColor(getResources().getColor(R.color.black));
                        Utilities.setTargetDate(Utilities.lastDate());
                        updateTitle();
                        Utilities.checkButtonEnable(mDateSelection, mNextButton);
                        mDateTextView.setText(getString(R.string.tab_week));
                        updateGraph();
                        updateBadgeView();
                    }
                    break;
                case WEEK:
                    {
                        // WEEK goes to MONTH, with the same sequence of updates.
                        mDateSelection = DateSelection.MONTH;
                        mDayTextView.setTextColor(getResources().getColor(R.color.black));
                        mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                        mMonthTextView.setTextColor(getResources().getColor(R.color.orange));
                        mYearTextView.setTextColor(getResources().getColor(R.color.black));
                        Utilities.setTargetDate(Utilities.lastDate());
                        updateTitle();
                        Utilities.checkButtonEnable(mDateSelection, mNextButton);
                        mDateTextView.setText(getString(R.string.tab_month));
                        updateGraph();
                        updateBadgeView();
                    }
                    break;
                case MONTH:
                    {
                        // MONTH goes to YEAR, with the same sequence of updates.
                        mDateSelection = DateSelection.YEAR;
                        mDayTextView.setTextColor(getResources().getColor(R.color.black));
                        mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                        mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                        mYearTextView.setTextColor(getResources().getColor(R.color.orange));
                        Utilities.setTargetDate(Utilities.lastDate());
                        updateTitle();
                        Utilities.checkButtonEnable(mDateSelection, mNextButton);
                        mDateTextView.setText(getString(R.string.tab_year));
                        updateGraph();
                        updateBadgeView();
                    }
                    break;
                case YEAR:
                    {
                        // YEAR wraps round to DAY, with the same sequence of updates.
                        mDateSelection = DateSelection.DAY;
                        mDayTextView.setTextColor(getResources().getColor(R.color.orange));
                        mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                        mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                        mYearTextView.setTextColor(getResources().getColor(R.color.black));
                        Utilities.setTargetDate(Utilities.lastDate());
                        updateTitle();
                        Utilities.checkButtonEnable(mDateSelection, mNextButton);
                        mDateTextView.setText(getString(R.string.tab_day));
                        updateGraph();
                        updateBadgeView();
                    }
                    break;
                }
            }
        });
    }

    /**
     * Public entry point that applies a period and metric chosen elsewhere. It recolours the tabs
     * and selector images, then redraws. Unlike the tab handlers it keeps the current target date
     * instead of resetting it to the latest one.
     */
    public void updateContent(DateSelection dateSelection, GraphSelection graphSelection) {
        mDateSelection = dateSelection;
        mGraphSelection = graphSelection;

        // Change color of date button
        switch (mDateSelection) {
        case DAY:
            {
                mDayTextView.setTextColor(getResources().getColor(R.color.orange));
                mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                mYearTextView.setTextColor(getResources().getColor(R.color.black));
            }
            break;
        case WEEK:
            {
                mDayTextView.setTextColor(getResources().getColor(R.color.black));
                mWeekTextView.setTextColor(getResources().getColor(R.color.orange));
                mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                mYearTextView.setTextColor(getResources().getColor(R.color.black));
            }
            break;
        case MONTH:
            {
                mDayTextView.setTextColor(getResources().getColor(R.color.black));
                mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                mMonthTextView.setTextColor(getResources().getColor(R.color.orange));
                mYearTextView.setTextColor(getResources().getColor(R.color.black));
            }
            break;
        case YEAR:
            {
                mDayTextView.setTextColor(getResources().getColor(R.color.black));
                mWeekTextView.setTextColor(getResources().getColor(R.color.black));
                mMonthTextView.setTextColor(getResources().getColor(R.color.black));
                mYearTextView.setTextColor(getResources().getColor(R.color.orange));
            }
            break;
        }

        // Change selection image of graph
        mActivityMinSelectorImageView.setImageResource(R.drawable.activity_minute_unselected);
        // All five choices are reset to unselected first, so the switch below only has to mark the
        // active one.
        mStepSelectorImageView.setImageResource(R.drawable.step_unselected);
        mDistanceSelectorImageView.setImageResource(R.drawable.distance_unselected);
        mCalorieBurnedSelectorImageView.setImageResource(R.drawable.calorie_burned_unselected);
        mSleepSelectorImageView.setImageResource(R.drawable.sleep_unselected);

        // Sets both the header icon and the matching choice in the panel to the chosen metric.
        switch (mGraphSelection) {
        case ACTIVITY_TIME:
            {
                mGraphSelectorImageView.setImageResource(R.drawable.activity_minute_selector);
                mActivityMinSelectorImageView.setImageResource(R.drawable.activity_minute_selected);
            }
            break;
        case STEPS:
            {
                mGraphSelectorImageView.setImageResource(R.drawable.step_selector);
                mStepSelectorImageView.setImageResource(R.drawable.step_selected);

            }
            break;
        case DISTANCE:
            {
                mGraphSelectorImageView.setImageResource(R.drawable.distance_selector);
                mDistanceSelectorImageView.setImageResource(R.drawable.distance_selected);
            }
            break;
        case CALORIE_BURNED:
            {
                mGraphSelectorImageView.setImageResource(R.drawable.calorie_burned_selector);
                mCalorieBurnedSelectorImageView.setImageResource(R.drawable.calorie_burned_selected);
            }
            break;
        case SLEEP:
            {
                mGraphSelectorImageView.setImageResource(R.drawable.sleep_selector);
                mSleepSelectorImageView.setImageResource(R.drawable.sleep_selected);
            }
            break;
        }

        // The title first, then the graph, then the badges, because WEEK badges read the chart
        // range that updateGraph sets. The next button is checked last.
        updateTitle();
        updateGraph();
        updateBadgeView();
        Utilities.checkButtonEnable(mDateSelection, mNextButton);
    }

    /**
     * Rebuilds the chart for the current period and metric, reading that metric's target from
     * preferences. SLEEP by DAY is the exception: it fills the separate sleep view and returns
     * without touching the chart.
     */
    private void updateGraph() {
        ShinobiChart sChart = chartView.getShinobiChart();
        // remove from the end so that no series is skipped
        for (int i = sChart.getSeries().size() - 1; i >= 0; i--) {
            // The chart's series are removed from the last index down, so removing one does not
            // shift the indexes still to be visited.
            sChart.removeSeries((Series<?>)sChart.getSeries().get(i));

        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The value 1 is kept only for SLEEP by week, month or year, where no target preference is
        // read.
        int target = 1;
        switch (mGraphSelection) {
        case ACTIVITY_TIME:
            {
                handleSpecialSleepGraph(false);
                // Each target is read as a string preference, falling back to the matching default
                // resource. Integer.valueOf throws on anything that is not an integer string.
                target = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetActivity), getString(R.string.default_target_activity)));
            }
            break;
        case STEPS:
            {
                handleSpecialSleepGraph(false);
                target = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetSteps), getString(R.string.default_target_steps)));
            }
            break;
        case DISTANCE:
            {
                handleSpecialSleepGraph(false);
                // Distance targets may hold a fraction and are truncated to an int, so "5.7"
                // becomes 5.
                target = (int)Float.parseFloat(sharedPrefs.getString(getString(R.string.pref_targetDistances), getString(R.string.default_target_distances)));
            }
            break;
        case CALORIE_BURNED:
            {
                handleSpecialSleepGraph(false);
                target = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetCalories), getString(R.string.default_target_calories)));
            }
            break;
        case SLEEP:
            // Sleep by day is shown as a pattern in its own view, not as a chart.
            if (mDateSelection == DateSelection.DAY) {
                handleSpecialSleepGraph(true);
                Utilities.updateSleepDayViewTextViews(getActivity(),
                        mFallAsleepInTextView,
                        mTimeSleptTextView,
                        mWakeUpCountTextView,
                        mSleepTimeTextView,
                        mAwakeTimeTextView);
                Utilities.populateSleepPatternGraph(getActivity(), mSleepGraphDayContentView);
                // Returns early, so presentChart and the title sync below do not run for day
                // sleep, and the title comes from the callers' updateTitle.
                return;
            }
            else {
                handleSpecialSleepGraph(false);
            }
            break;
        }

        mGraphView.setVisibility(View.GONE);
        // Hands the chart, period, metric and target to Utilities.presentChart, which replaces the
        // series removed above.
        Utilities.presentChart(getActivity(), chartView, mDateSelection, mGraphSelection, target);
        // Re-derives the title and target date from the range the new chart shows, as the axis
        // listener does after navigation.
        syncDateTextView(chartView.getShinobiChart().getXAxis());

        // redraw the chart
        chartView.invalidate();
    }

    /**
     * Computes and shows the badge summary for the current period. DAY uses the day badge views;
     * the other periods pass a date range to Utilities.calculateBadgeData and show the result in
     * mBadgeView.
     */
    private void updateBadgeView() {
        // Retrieve database
        DatabaseHandler db = new DatabaseHandler(getActivity(), "activity_table", null, 1);
        // A new DatabaseHandler is created on every call, for the "activity_table" database at
        // version 1.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both the activity and step targets are passed to the badge code, whatever metric is
        // currently shown.
        int targetActivity = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetActivity), getString(R.string.default_target_activity)));
        int targetStep = Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetSteps), getString(R.string.default_target_steps)));

        Calendar firstDate;
        Calendar lastDate;

        switch (mDateSelection) {
        case DAY:
            {
                setUpDayBadgeView();
                // The day badges are built by Utilities.presentBadgeViewByDay, given the number 24
                // together with the two targets.
                Utilities.presentBadgeViewByDay(getActivity(), mDayBadgeView, mDayBadgeOverlayView, db, 24, targetActivity, targetStep);
            }
            break;
        case WEEK:
            {
                setUpOtherBadgeView();

                firstDate = Calendar.getInstance();
                // The week range comes from the chart, not from the target date, so this must run
                // after the chart range has been set.
                @SuppressWarnings("unchecked")
                DateRange range = ((DateRange)chartView.getShinobiChart().getXAxis().getCurrentDisplayedRange());
                firstDate.setTime(range.getMinimum());

                lastDate = Calendar.getInstance();
                lastDate.setTime(range.getMaximum());

                // Undoes the week padding: minimum plus 13 hours is the Monday shown and maximum
                // minus 11 hours is the Sunday. Both ends are then widened to the first and last
                // millisecond of their days.
                firstDate.add(Calendar.HOUR, 13);
                lastDate.add(Calendar.HOUR, -11);
                firstDate = DateUtils.getFirstMilliSecondOfDay(firstDate);
                lastDate = DateUtils.getLastMilliSecondOfDay(lastDate);

                BadgeData dataObject = Utilities.calculateBadgeData(getActivity(), db, targetActivity, targetStep, firstDate, lastDate);
                mBadgeView.setDisplayedData(dataObject);
                mBadgeView.updateBadgeImageViews(rootView);
            }
            break;
        case MONTH:
            {
                setUpOtherBadgeView();

                // Month and year badges are based on the target date alone: the first to last day
                // of its month, or of its year.
                firstDate = DateUtils.getFirstDayOfMonth(Utilities.getTargetDate());
                lastDate = DateUtils.getLastDayOfMonth(Utilities.getTargetDate());

                BadgeData dataObject = Utilities.calculateBadgeData(getActivity(), db, targetActivity, targetStep, firstDate, lastDate);
                mBadgeView.setDisplayedData(dataObject);
                mBadgeView.updateBadgeImageViews(rootView);
            }
            break;
        case YEAR:
            {
                setUpOtherBadgeView();

                firstDate = DateUtils.getFirstDayOfYear(Utilities.getTargetDate());
                lastDate = DateUtils.getLastDayOfYear(Utilities.getTargetDate());

                BadgeData dataObject = Utilities.calculateBadgeData(getActivity(), db, targetActivity, targetStep, firstDate, lastDate);
                mBadgeView.setDisplayedData(dataObject);
                mBadgeView.updateBadgeImageViews(rootView);
            }
            break;
        }
    }

    /**
     * Shows the day badge views and hides the period badge view, so only one set is ever visible.
     */
    private void setUpDayBadgeView() {
        setVisibilityOfDayBadgeView(true);
        setVisibilityOfOthersBadgeView(false);
    }

    /**
     * Shows the period badge view and hides both day badge views.
     */
    private void setUpOtherBadgeView() {
        setVisibilityOfDayBadgeView(false);
        setVisibilityOfOthersBadgeView(true);
    }

    /**
     * The day badge and its overlay are always shown and hidden together. GONE also removes them
     * from layout.
     */
    private void setVisibilityOfDayBadgeView(boolean enable) {
        mDayBadgeView.setVisibility(enable? View.VISIBLE: View.GONE);
        mDayBadgeOverlayView.setVisibility(enable? View.VISIBLE: View.GONE);
    }

    private void setVisibilityOfOthersBadgeView(boolean enable) {
        mBadgeView.setVisibility(enable? View.VISIBLE: View.GONE);
    }

    /**
     * Swaps between the day sleep view and the chart container. Exactly one of the two is VISIBLE
     * after each call.
     */
    private void handleSpecialSleepGraph(boolean doHandle) {
        if (doHandle) {
            mSleepGraphDayView.setVisibility(View.VISIBLE);
            mGraphView.setVisibility(View.GONE);
        }
        else {
            mSleepGraphDayView.setVisibility(View.GONE);
            mGraphView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the x-axis range currently on screen. Like syncDateTextView, it assumes the chart
     * has a date-time x-axis.
     */
    public DateRange getDateRange() {
        ShinobiChart sChart = chartView.getShinobiChart();
        DateRange range = (DateRange)sChart.getXAxis().getCurrentDisplayedRange();
        return range;
    }

    /**
     * Lets outside code request a new displayed range on the chart's x-axis. The axis motion
     * listener then updates the title and target from it.
     */
    public void requestRangeChange(Date minimum, Date maximum) {
        ShinobiChart sChart = chartView.getShinobiChart();
        ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(minimum, maximum,
                true, true);
    }

    /**
     * Steps back one period. For chart views it computes a new range from the displayed one and
     * requests it, setting the target date on the way. Day sleep, which has no chart range, is
     * simply redrawn.
     */
    private void loadPrevEntry() {
        // Utilities.prevEntryDate is given the period type. For chart views the branches below
        // then overwrite the target date with setTime.
        Utilities.prevEntryDate(mDateSelection);

        // Once one period back, a later period exists, so the next button is enabled and made
        // fully opaque (alpha 255) with no further check.
        if (mNextButton != null) {
            mNextButton.setEnabled(true);
            mNextButton.setImageAlpha(255);
        }

        // Day sleep has no chart range to shift, so the sleep view, title and badges are redrawn
        // straight from the target date.
        if (mDateSelection == DateSelection.DAY && mGraphSelection == GraphSelection.SLEEP) {
            updateGraph();
            updateTitle();
            updateBadgeView();
        }
        else {
            ShinobiChart sChart = chartView.getShinobiChart();

            switch(mDateSelection) {
            case DAY:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // Day ranges start at midnight, so the minimum minus 12 hours lands at noon of
                    // the previous day. For example, a start at midnight of day D gives noon of
                    // day D-1.
                    currentDate.add(Calendar.HOUR, -12);

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    keyCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                    keyCalendar1.set(Calendar.MINUTE, 0);
                    keyCalendar1.set(Calendar.SECOND, 0);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    // The calendar is lenient, so hour 24 rolls over to 00 of the next day. With
                    // minute 59, second 59 and 30 more minutes, the right edge becomes 01:29:59 of
                    // the next day, for example D-1 00:00 to D 01:29:59.
                    keyCalendar2.set(Calendar.HOUR_OF_DAY, 24);
                    keyCalendar2.set(Calendar.MINUTE, 59);
                    keyCalendar2.set(Calendar.SECOND, 59);
                    keyCalendar2.add(Calendar.MINUTE, 30);

                    // getTargetDate's Calendar is changed in place here, not replaced through
                    // setTargetDate.
                    Utilities.getTargetDate().setTime(currentDate.getTime());
                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            case WEEK:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // Week ranges start at Monday minus 13 hours, which is late on a Sunday. Three
                    // days before that lands mid-week in the previous week, for example Thursday,
                    // so the Monday and Sunday sums below pick that week.
                    currentDate.add(Calendar.DAY_OF_YEAR, -3);

                    Utilities.getTargetDate().setTime(currentDate.getTime());

                    Calendar monday = Calendar.getInstance();
                    monday.setTime(Utilities.getTargetDate().getTime());
                    int dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so adding 2 minus the day reaches
                    // Monday. For Thursday (5) that is -3 days.
                    monday.add(Calendar.DAY_OF_WEEK, 2-dayOfTheWeek);

                    Calendar sunday = Calendar.getInstance();
                    sunday.setTime(Utilities.getTargetDate().getTime());
                    dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                    // Adding 1 minus the day plus 7 reaches the following Sunday. For Thursday (5)
                    // that is +3 days, so the week runs Monday to Sunday.
                    sunday.add(Calendar.DAY_OF_WEEK, 1-dayOfTheWeek+7);
                    // On a Sunday (1) the sums give the next Monday (+1) and the same Sunday (+7).
                    // Both are pulled back 7 days so the Sunday stays the last day of its own
                    // week.
                    if (Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        monday.add(Calendar.DAY_OF_WEEK, -7);
                        sunday.add(Calendar.DAY_OF_WEEK, -7);
                    }

                    // shift the range edges to line up with the chart's day boundaries
                    monday.add(Calendar.HOUR, -13);
                    // The padded ends, Monday minus 13 hours and Sunday plus 11 hours, are the
                    // offsets that syncDateTextView and updateBadgeView add back.
                    sunday.add(Calendar.HOUR, 11);

                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(monday.getTime(), sunday.getTime(),
                            true, true);
                }
                break;
            case MONTH:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // Month ranges are 31 days: current minimum plus 15 days is the midpoint. The
                    // new range runs from 46 to 15 days before that midpoint. For example, a
                    // minimum at day 0 gives a midpoint at day 15 and a new range from day -31 to
                    // day 0.
                    currentDate.add(Calendar.DAY_OF_YEAR, 15);

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    keyCalendar1.add(Calendar.DAY_OF_YEAR, -46);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    keyCalendar2.add(Calendar.DAY_OF_YEAR, -15);

                    // The target is set to the midpoint of the range that was shown.
                    // syncDateTextView moves it to the new range's midpoint once the axis reports
                    // the change.
                    Utilities.getTargetDate().setTime(currentDate.getTime());
                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            case YEAR:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // Year ranges are handled in months: minimum plus 6 months, and the new range
                    // runs from 18 to 6 months before that. This is the twelve months ending at
                    // the old minimum.
                    currentDate.add(Calendar.MONTH, 6);

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    keyCalendar1.add(Calendar.MONTH, -18);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    keyCalendar2.add(Calendar.MONTH, -6);

                    Utilities.getTargetDate().setTime(currentDate.getTime());
                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            }

            // Only the chart branches reach here. The title and badges use the target set above
            // until the axis listener refines them.
            updateTitle();
            updateBadgeView();
        }
    }

    /**
     * Steps forward one period. It mirrors loadPrevEntry, with offsets that place the new range
     * straight after the current one.
     */
    private void loadNextEntry() {
        // Unlike prevEntryDate, Utilities.nextEntryDate is also given the metric. The next button
        // is then re-checked for the new position.
        Utilities.nextEntryDate(mGraphSelection, mDateSelection);
        Utilities.checkButtonEnable(mDateSelection, mNextButton);

        if (mDateSelection == DateSelection.DAY && mGraphSelection == GraphSelection.SLEEP) {
            updateGraph();
            updateTitle();
            updateBadgeView();
        }
        else {
            ShinobiChart sChart = chartView.getShinobiChart();

            switch(mDateSelection) {
            case DAY:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // Minimum plus 36 hours from a midnight start lands at noon of the following
                    // day. For example, D 00:00 gives D+1 12:00, and the range becomes D+1 00:00
                    // to D+2 01:29:59.
                    currentDate.add(Calendar.HOUR, 36);

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    keyCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                    keyCalendar1.set(Calendar.MINUTE, 0);
                    keyCalendar1.set(Calendar.SECOND, 0);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    keyCalendar2.set(Calendar.HOUR_OF_DAY, 24);
                    keyCalendar2.set(Calendar.MINUTE, 59);
                    keyCalendar2.set(Calendar.SECOND, 59);
                    keyCalendar2.add(Calendar.MINUTE, 30);

                    Utilities.getTargetDate().setTime(currentDate.getTime());
                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            case WEEK:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    // From a start at Monday minus 13 hours (a Sunday evening), 11 days later
                    // lands mid-week in the next week, for example Thursday. The same
                    // Monday-to-Sunday sums as in loadPrevEntry then pick that week.
                    currentDate.add(Calendar.DAY_OF_YEAR, 11);

                    Utilities.getTargetDate().setTime(currentDate.getTime());

                    Calendar monday = Calendar.getInstance();
                    monday.setTime(Utilities.getTargetDate().getTime());
                    int dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                    monday.add(Calendar.DAY_OF_WEEK, 2-dayOfTheWeek);

                    Calendar sunday = Calendar.getInstance();
                    sunday.setTime(Utilities.getTargetDate().getTime());
                    dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                    sunday.add(Calendar.DAY_OF_WEEK, 1-dayOfTheWeek+7);
                    if (Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        monday.add(Calendar.DAY_OF_WEEK, -7);
                        sunday.add(Calendar.DAY_OF_WEEK, -7);
                    }

                    // shift the range edges to line up with the chart's day boundaries
                    monday.add(Calendar.HOUR, -13);
                    sunday.add(Calendar.HOUR, 11);

                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(monday.getTime(), sunday.getTime(),
                            true, true);
                }
                break;
            case MONTH:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    currentDate.add(Calendar.DAY_OF_YEAR, 15); // mid point of range is target date

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    // With the midpoint at minimum plus 15 days, the range runs from midpoint +16
                    // to midpoint +47 days. That is from minimum +31 to minimum +62, the 31 days
                    // right after a 31-day window.
                    keyCalendar1.add(Calendar.DAY_OF_YEAR, 16);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    keyCalendar2.add(Calendar.DAY_OF_YEAR, 47);

                    Utilities.getTargetDate().setTime(currentDate.getTime());

                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            case YEAR:
                {
                    @SuppressWarnings("unchecked")
                    DateRange range = ((DateRange)sChart.getXAxis().getCurrentDisplayedRange());

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(range.getMinimum());
                    currentDate.add(Calendar.MONTH, 6);

                    Calendar keyCalendar1 = Calendar.getInstance();
                    keyCalendar1.setTime(currentDate.getTime());
                    // With the midpoint at minimum plus 6 months, the range runs from 6 to 18
                    // months after it, that is from minimum +12 months to minimum +24 months.
                    keyCalendar1.add(Calendar.MONTH, 6);

                    Calendar keyCalendar2 = Calendar.getInstance();
                    keyCalendar2.setTime(currentDate.getTime());
                    keyCalendar2.add(Calendar.MONTH, 18);
                    Utilities.getTargetDate().setTime(currentDate.getTime());
                    ((DateTimeAxis)sChart.getXAxis()).requestCurrentDisplayedRange(keyCalendar1.getTime(), keyCalendar2.getTime(),
                            true, true);
                }
                break;
            }

            // Only the title is updated here. Badges and the next button are refreshed by
            // syncDateTextView when the axis reports STOPPED.
            updateTitle();
        }
    }

    /**
     * Formats the title from the target date alone, without looking at the chart. Calls that move
     * the chart are followed by syncDateTextView, which may overwrite this.
     */
    private void updateTitle() {
        switch(mDateSelection) {
        case DAY:
            // Compares day, month and year with the current date; a match shows the "Today"
            // string.
            Calendar today = Calendar.getInstance();
            if (Utilities.getTargetDate().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                    Utilities.getTargetDate().get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    Utilities.getTargetDate().get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                mRecordTitleView.setText(getString(R.string.Today));
            }
            else {
                    // change title
                if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                    String day = String.valueOf(Utilities.getTargetDate().get(Calendar.DAY_OF_MONTH));
                    int month = Utilities.getTargetDate().get(Calendar.MONTH) + 1;
                    String year = String.valueOf(Utilities.getTargetDate().get(Calendar.YEAR));
                    mRecordTitleView.setText(year + getString(R.string.y) + month + getString(R.string.m) + day + getString(R.string.d));
                }
                else {
                    String day = String.valueOf(Utilities.getTargetDate().get(Calendar.DAY_OF_MONTH));
                    String month = Utilities.getTargetDate().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    String year = String.valueOf(Utilities.getTargetDate().get(Calendar.YEAR));
                    mRecordTitleView.setText(day + " " + month + " " + year);
                }
            }
            break;
        case WEEK:
            {
                Calendar monday = Calendar.getInstance();
                monday.setTime(Utilities.getTargetDate().getTime());
                int dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                // Same Monday-to-Sunday sums as the navigation code. For a Wednesday (4): Monday
                // is -2 days and Sunday is +4 days.
                monday.add(Calendar.DAY_OF_WEEK, 2-dayOfTheWeek);

                Calendar sunday = Calendar.getInstance();
                sunday.setTime(Utilities.getTargetDate().getTime());
                dayOfTheWeek = Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK);
                sunday.add(Calendar.DAY_OF_WEEK, 1-dayOfTheWeek+7);

                // A Sunday target (1) would otherwise give the next Monday. Both ends are pulled
                // back 7 days, so it shows the week that ends on that Sunday.
                if (Utilities.getTargetDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    monday.add(Calendar.DAY_OF_WEEK, -7);
                    sunday.add(Calendar.DAY_OF_WEEK, -7);
                }

                String dateStr1;
                String dateStr2;

                dateStr1 = monday.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                String dateStr1a = String.valueOf(monday.get(Calendar.DAY_OF_MONTH));
                dateStr1 += " " + dateStr1a;

                dateStr2 = sunday.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                String dateStr2a = String.valueOf(sunday.get(Calendar.DAY_OF_MONTH));
                dateStr2 += " " + dateStr2a;

                if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                    int month1 = monday.get(Calendar.MONTH) + 1; // January = 0 in calendar
                    int month2 = sunday.get(Calendar.MONTH) + 1;
                    mRecordTitleView.setText(month1 + getString(R.string.m) + dateStr1a + getString(R.string.d) + "-" + month2 + getString(R.string.m) + dateStr2a + getString(R.string.d));
                }
                else {
                    mRecordTitleView.setText(dateStr1 + " - " + dateStr2);
                }
            }
            break;
        case MONTH:
            // The month title is the full month name only, with no year.
            mRecordTitleView.setText(Utilities.getTargetDate().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            break;
        case YEAR:
            // Japanese titles add the year marker; other locales show the bare year number.
            if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
                mRecordTitleView.setText(Utilities.getTargetDate().get(Calendar.YEAR) + getString(R.string.y));
            }
            else {
                mRecordTitleView.setText(String.valueOf(Utilities.getTargetDate().get(Calendar.YEAR)));
            }
            break;
        }
    }

    /**
     * Gives imageView its selected drawable when it is the clicked view and its unselected
     * drawable otherwise. Calling it for each choice leaves exactly one selected.
     */
    private void changeImage(View clickedView, ImageView imageView, int unselectedImage, int selectedImage) {
        if (clickedView == imageView) {
            imageView.setImageResource(selectedImage);
        }
        else {
            imageView.setImageResource(unselectedImage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Passes the pause on to the chart view. The null check covers a pause before onCreateView has
     * assigned it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (chartView != null) {
            chartView.onPause();
        }
    }

    /**
     * Passes the resume on to the chart view, with the same null guard as onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (chartView != null) {
            chartView.onResume();
        }
    }

    /**
     * Detaches the chart view from its parent when the fragment is destroyed. chartView has no
     * null check here, unlike in onPause and onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        final ViewGroup parent = (ViewGroup)chartView.getParent();
        parent.removeView(chartView);
    }

    /**
     * Turns raw touches into swipe and tap callbacks. The base hooks return false; swipeListener
     * overrides only right, left and tap, so vertical swipes always report false.
     */
    private class OnSwipeTouchListener implements OnTouchListener {

        /**
         * Every MotionEvent is fed to this detector, which calls back into GestureListener.
         */
        private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        /**
         * The detector's result is returned as the touch result, so a view consumes a touch only
         * when the detector handled it.
         */
        public boolean onTouch(final View v, final MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Overridable hooks. Each returns whether the gesture was consumed and defaults to false.
         */
        public boolean onSwipeRight() {
            return false;
        }
        public boolean onSwipeLeft() {
            return false;
        }
        public boolean onSwipeTop() {
            return false;
        }
        public boolean onSwipeBottom() {
            return false;
        }
        public boolean onTap() {
            return false;
        }

        /**
         * Sorts flings into four directions and forwards single taps, using the outer class's
         * hooks.
         */
        private final class GestureListener extends SimpleOnGestureListener {
            /**
             * Minimum travel in pixels along the dominant axis, and minimum fling velocity in
             * pixels per second, for a fling to count as a swipe.
             */
            private static final int SWIPE_THRESHOLD = 20;
            private static final int SWIPE_VELOCITY_THRESHOLD = 20;

            /**
             * Returning true on the down event makes the detector (and so onTouch) claim the
             * gesture. Without it, the later events needed for onFling and onSingleTapUp would not
             * arrive.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * A tap that completes without becoming a scroll or fling is forwarded to onTap.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return onTap();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Stays false when the fling is too short or too slow in both directions.
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The larger displacement decides the direction. For example, diffX = -50 and
                    // diffY = 10 is horizontal; with a speed over 20 it calls onSwipeLeft, because
                    // diffX is negative.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                result = onSwipeRight();
                            } else {
                                result = onSwipeLeft();
                            }
                        }
                    } else {
                        // Positive diffY means the finger moved down the screen, since y grows
                        // downward, which is reported as onSwipeBottom.
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                result = onSwipeBottom();
                            } else {
                                result = onSwipeTop();
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any exception in the direction logic, for example a null first event, is
                    // printed and the fling is reported as not handled.
                    exception.printStackTrace();
                }
                return result;
            }

        }
    }
}
