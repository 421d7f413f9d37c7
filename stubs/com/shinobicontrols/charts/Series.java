// Stand-in for the chart library's Series (the library is not served): the points that a series
// plots, each an x date and a y value, in order of x.
package com.shinobicontrols.charts;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;

public class Series<T> {
    private final SortedMap<Date, T> points;

    /**
     * The points are passed in and kept as given, whereas the library's series starts empty and
     * takes its data from a data adapter.
     */
    public Series(SortedMap<Date, T> points) {
        this.points = points;
    }

    public Map<Date, T> getPoints() {
        return points;
    }
}
