package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true if a tap happened in the last 150 ms or a press happened in the last 500 ms.
 */
public class RecentTouchCondition implements TriggerCondition
{
    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();

        // Taps use a shorter window (150 ms) than presses (500 ms).
        boolean recentTap = inputHistory.hasTapSince(currentTimeMillis - 150L);
        boolean recentPress = inputHistory.hasPressSince(currentTimeMillis - 500L);
        return recentTap || recentPress;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
