// Stand-in for the chart library's LineSeries (the library is not served).
package com.shinobicontrols.charts;

import java.util.Date;
import java.util.SortedMap;

public class LineSeries extends Series<Double> {
    public LineSeries(SortedMap<Date, Double> points) {
        super(points);
    }
}
