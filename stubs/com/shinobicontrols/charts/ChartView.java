// Stand-in for the chart library's ChartView (the library is not served): it keeps one
// ShinobiChart and reports a tap to the chart's gesture listener. It draws nothing.
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ChartView extends View {
    private final ShinobiChart chart = new ShinobiChart();

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    /** Nothing to pause or resume: this stand-in runs no drawing thread. */
    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each finger lift counts as a single tap and no other gesture is ever reported, whereas
        // the library also reports swipes, pinches and long touches.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && chart.gestureListener != null) {
            chart.gestureListener.onSingleTouchUp(chart, new PointF(event.getX(), event.getY()));
        }
        return true;
    }
}
