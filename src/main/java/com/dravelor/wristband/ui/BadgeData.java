/*
 * Two fixed day counts for a range: days that reached the activity goal and days that reached the
 * step goal.
 */
package com.dravelor.wristband.ui;

/**
 * How many days of a range reached the activity goal and the step goal.
 */
public class BadgeData {
    public final int activityGoalDays;
    public final int stepGoalDays;

    public BadgeData(int activityGoalDays, int stepGoalDays) {
        this.activityGoalDays = activityGoalDays;
        this.stepGoalDays = stepGoalDays;
    }
}
