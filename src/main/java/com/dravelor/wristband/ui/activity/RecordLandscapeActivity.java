/*
 * Shows one records chart full screen. A caller packs a period, a metric and the chart's displayed
 * range into an Intent with putContent, the range as two epoch-millisecond longs. onCreate
 * rebuilds the chart from those extras with the metric's target and restores the range. finish
 * copies the starting intent, overwrites both range ends with what the axis shows at that moment,
 * and returns it as the result.
 */
package com.dravelor.wristband.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dravelor.wristband.ui.RecordFragment.DateSelection;
import com.dravelor.wristband.ui.RecordFragment.GraphSelection;
import com.dravelor.wristband.ui.Utilities;
import com.dravelor.wristband.ui.le.os.R;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;

import java.util.Date;

/**
 * The records screen's chart across the whole landscape screen, on the metric, period and range
 * it is given. Closing it hands the range it shows back.
 */
public class RecordLandscapeActivity extends Activity {
    /**
     * Keys shared by putContent, onCreate and finish; renaming one breaks the round trip between
     * the caller and this screen.
     */
    static final String EXTRA_DATE_SELECTION = "date_selection";
    static final String EXTRA_GRAPH_SELECTION = "graph_selection";
    static final String EXTRA_MINIMUM = "range_minimum";
    static final String EXTRA_MAXIMUM = "range_maximum";

    /**
     * Set in onCreate and read in finish, so finish depends on onCreate having run.
     */
    private ChartView mChartView = null;

    /**
     * Returns the same intent so calls can chain. Both range ends are dereferenced, so range must
     * have a minimum and a maximum. The selections go in as Serializable extras and come back
     * through getSerializableExtra.
     */
    static Intent putContent(Intent intent, DateSelection dateSelection, GraphSelection graphSelection, DateRange range) {
        return intent.putExtra(EXTRA_DATE_SELECTION, dateSelection)
                .putExtra(EXTRA_GRAPH_SELECTION, graphSelection)
                .putExtra(EXTRA_MINIMUM, range.getMinimum().getTime())
                .putExtra(EXTRA_MAXIMUM, range.getMaximum().getTime());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chart view is the whole content view, built in code with no attribute set.
        mChartView = new ChartView(this, null);
        setContentView(mChartView);

        Intent intent = getIntent();
        GraphSelection graphSelection = (GraphSelection)intent.getSerializableExtra(EXTRA_GRAPH_SELECTION);
        // The range is applied after presentChart, so the handed-in window is the last one set on
        // the axis; a missing minimum or maximum extra reads as 0, the epoch.
        Utilities.presentChart(this, mChartView, (DateSelection)intent.getSerializableExtra(EXTRA_DATE_SELECTION),
                graphSelection, target(graphSelection));
        ((DateTimeAxis)mChartView.getShinobiChart().getXAxis()).requestCurrentDisplayedRange(
                new Date(intent.getLongExtra(EXTRA_MINIMUM, 0)), new Date(intent.getLongExtra(EXTRA_MAXIMUM, 0)), false, false);
    }

    /**
     * The metric's daily target from preferences, as the records screen reads it.
     */
    private int target(GraphSelection graphSelection) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (graphSelection) {
        case ACTIVITY_TIME:
            // Targets are stored as strings; one that is not a whole number makes Integer.valueOf
            // throw NumberFormatException.
            return Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetActivity), getString(R.string.default_target_activity)));
        case STEPS:
            return Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetSteps), getString(R.string.default_target_steps)));
        case DISTANCE:
            // Distance may hold a decimal and is truncated toward zero, so "5.7" gives 5.
            return (int)Float.parseFloat(sharedPrefs.getString(getString(R.string.pref_targetDistances), getString(R.string.default_target_distances)));
        case CALORIE_BURNED:
            return Integer.valueOf(sharedPrefs.getString(getString(R.string.pref_targetCalories), getString(R.string.default_target_calories)));
        // Any other selection gets 1.
        default:
            return 1;
        }
    }

    @Override
    public void finish() {
        // setResult has to come before super.finish for the caller to receive it. Copying the
        // starting intent keeps both selections, so only the two range ends change.
        DateRange range = (DateRange)mChartView.getShinobiChart().getXAxis().getCurrentDisplayedRange();
        setResult(RESULT_OK, new Intent(getIntent())
                .putExtra(EXTRA_MINIMUM, range.getMinimum().getTime())
                .putExtra(EXTRA_MAXIMUM, range.getMaximum().getTime()));
        super.finish();
    }
}
