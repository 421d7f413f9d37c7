// Stand-in for the chart library's Axis (the library is not served): T is the type of the values
// along it, U the type of its ranges. It never moves by itself, so its motion is always STOPPED.
package com.shinobicontrols.charts;

public class Axis<T, U> {
    public enum MotionState { STOPPED }

    ShinobiChart chart;
    private final U defaultRange;
    U currentRange;

    Axis(U defaultRange) {
        this.defaultRange = defaultRange;
        currentRange = defaultRange;
    }

    public ShinobiChart getChart() {
        return chart;
    }

    public U getDefaultRange() {
        return defaultRange;
    }

    public U getCurrentDisplayedRange() {
        return currentRange;
    }

    /**
     * The library reports other states while a gesture or animation runs; here none ever does.
     */
    public MotionState getMotionState() {
        return MotionState.STOPPED;
    }
}
