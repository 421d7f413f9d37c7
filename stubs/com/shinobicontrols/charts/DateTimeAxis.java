// Stand-in for the chart library's DateTimeAxis (the library is not served). A requested range is
// shown at once; the chart's axis listener hears of it on the main looper, as after an animation.
package com.shinobicontrols.charts;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class DateTimeAxis extends Axis<Date, DateRange> {

    public DateTimeAxis(DateRange defaultRange) {
        super(defaultRange);
    }

    /**
     * The animate and redraw flags are ignored here; the library animates the change when animate
     * is true.
     */
    public boolean requestCurrentDisplayedRange(Date minimum, Date maximum, boolean animate, boolean redraw) {
        currentRange = new DateRange(minimum, maximum);
        if (chart != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (chart.axisListener != null) {
                        chart.axisListener.onAxisMotionStateChange(DateTimeAxis.this);
                    }
                }
            });
        }
        return true;
    }
}
