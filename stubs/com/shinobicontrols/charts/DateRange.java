// Stand-in for the chart library's DateRange (the library is not served).
package com.shinobicontrols.charts;

import java.util.Date;

public class DateRange {
    private final Date minimum;
    private final Date maximum;

    public DateRange(Date minimum, Date maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Date getMinimum() {
        return minimum;
    }

    public Date getMaximum() {
        return maximum;
    }
}
