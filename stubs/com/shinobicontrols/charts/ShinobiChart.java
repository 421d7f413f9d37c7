// Stand-in for the chart library's ShinobiChart (the library is not served): it keeps the x axis,
// the series and the two listeners.
package com.shinobicontrols.charts;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the x axis, the series list and both listeners, and setXAxis links the axis back to this
 * chart; unlike the library's chart, this stub never draws anything or calls the listeners itself.
 */
public class ShinobiChart {
    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private Axis<?, ?> xAxis;
    OnGestureListener gestureListener;
    OnAxisMotionStateChangeListener axisListener;

    public interface OnGestureListener {
        void onSingleTouchUp(ShinobiChart chart, PointF position);
        void onSwipeEnd(ShinobiChart chart, PointF position, boolean flinging, PointF velocity);
        void onDoubleTapDown(ShinobiChart chart, PointF position);
        void onDoubleTapUp(ShinobiChart chart, PointF position);
        void onLongTouchDown(ShinobiChart chart, PointF position);
        void onLongTouchUp(ShinobiChart chart, PointF position);
        void onPinch(ShinobiChart chart, PointF startFocus, PointF endFocus, PointF scaleFactor);
        void onPinchEnd(ShinobiChart chart, PointF focus, boolean flinging, PointF scaleFactor);
        void onSecondTouchDown(ShinobiChart chart, PointF position, PointF position2);
        void onSecondTouchUp(ShinobiChart chart, PointF position, PointF position2);
    }

    public interface OnAxisMotionStateChangeListener {
        void onAxisMotionStateChange(Axis<?, ?> axis);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnAxisMotionStateChangeListener(OnAxisMotionStateChangeListener listener) {
        axisListener = listener;
    }

    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis<?, ?> axis) {
        axis.chart = this;
        xAxis = axis;
    }

    public List<Series<?>> getSeries() {
        return series;
    }

    public void addSeries(Series<?> s) {
        series.add(s);
    }

    public void removeSeries(Series<?> s) {
        series.remove(s);
    }
}
