// Stand-in for the chart library's ColumnSeries (the library is not served).
package com.shinobicontrols.charts;

import java.util.Date;
import java.util.SortedMap;

public class ColumnSeries extends Series<Double> {
    public ColumnSeries(SortedMap<Date, Double> points) {
        super(points);
    }
}
