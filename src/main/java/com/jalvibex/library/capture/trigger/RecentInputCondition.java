/*
 * Trigger condition that fires when the input history holds input from the last 500 ms. For
 * example, at time 10000 it checks since 9500. It ignores its other arguments and is not
 * mandatory.
 */
package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true when there was any input in the last 0.5 sec.
 */
public class RecentInputCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();

        return inputHistory.hasInputSince(currentTimeMillis - 500L);
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
