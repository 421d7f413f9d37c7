/*
 * Keeps a BadgeData and, when asked, rebuilds itself as two coloured labels showing its counts.
 * setDisplayedData only stores the data, so updateBadgeImageViews must be called afterwards for
 * the change to show.
 */
package com.dravelor.wristband.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The week, month and year badges: how many days reached the activity goal and the step goal.
 */
public class BadgeView extends LinearLayout {
    /**
     * Starts at zero counts, so rebuilding before any data is set shows "0 days" for both goals.
     */
    private BadgeData mData = new BadgeData(0, 0);

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayedData(BadgeData data) {
        mData = data;
    }

    /**
     * Replaces the badges with ones for the displayed data.
     */
    public void updateBadgeImageViews(View root) {
        // Clearing first keeps repeated calls from stacking badges.
        removeAllViews();
        addView(Utilities.createBadge(getContext(), Utilities.ACTIVITY_BADGE_COLOR, "Activity goal: " + mData.activityGoalDays + " days"));
        addView(Utilities.createBadge(getContext(), Utilities.STEP_BADGE_COLOR, "Step goal: " + mData.stepGoalDays + " days"));
    }
}
