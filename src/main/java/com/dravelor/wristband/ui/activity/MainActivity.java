/*
 * The launcher screen puts a single RecordFragment in the content area. It hands the fragment's
 * metric, period and range to RecordLandscapeActivity through putContent and waits for a result
 * under RECORD_LANDSCAPE_REQUEST. When that activity returns RESULT_OK, its extras flow back into
 * the fragment: first the selections through updateContent, then the range through
 * requestRangeChange.
 */
package com.dravelor.wristband.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dravelor.wristband.ui.RecordFragment;
import com.dravelor.wristband.ui.RecordFragment.DateSelection;
import com.dravelor.wristband.ui.RecordFragment.GraphSelection;

import java.util.Date;

/**
 * The launcher: it shows the records screen and opens its landscape chart.
 */
public class MainActivity extends FragmentActivity {
    private static final int RECORD_LANDSCAPE_REQUEST = 1;
    private RecordFragment mRecordFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the fragment manager restores the earlier fragment.
        // Looking it up first keeps a second one from being added on top.
        mRecordFragment = (RecordFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mRecordFragment == null) {
            mRecordFragment = new RecordFragment();
            // commit runs later on the main thread, so the fragment's views exist only after the
            // main looper has run it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mRecordFragment).commit();
        }
    }

    /**
     * Opens the landscape chart on the records screen's metric, period and range.
     */
    public void showRecordLandscapeActivity() {
        Intent intent = new Intent(this, RecordLandscapeActivity.class);
        // The fragment's current selections and range are read directly at the moment the
        // landscape chart is opened.
        RecordLandscapeActivity.putContent(intent, mRecordFragment.mDateSelection, mRecordFragment.mGraphSelection,
                mRecordFragment.getDateRange());
        startActivityForResult(intent, RECORD_LANDSCAPE_REQUEST);
    }

    /**
     * Coming back from the landscape chart, the records screen takes over its selection and range.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as going back, leaves the records screen as it was.
        if (requestCode == RECORD_LANDSCAPE_REQUEST && resultCode == RESULT_OK) {
            mRecordFragment.updateContent(
                    (DateSelection)data.getSerializableExtra(RecordLandscapeActivity.EXTRA_DATE_SELECTION),
                    (GraphSelection)data.getSerializableExtra(RecordLandscapeActivity.EXTRA_GRAPH_SELECTION));
            // A missing range extra falls back to 0, the epoch.
            mRecordFragment.requestRangeChange(new Date(data.getLongExtra(RecordLandscapeActivity.EXTRA_MINIMUM, 0)),
                    new Date(data.getLongExtra(RecordLandscapeActivity.EXTRA_MAXIMUM, 0)));
        }
    }
}
