package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true if there was an input event in the last 500 ms.
 */
public class RecentEventCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        // Window is the last 500 ms and covers any event type, not only touches.
        return inputHistory.hasEventSince(currentTimeMillis - 500L);
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
