package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true when at least two activities are open and
 * there is input for the current activity.
 */
public class ActivityCountCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        // At least two open activities are required, and input for the current activity.
        return (activityTracker.getOpenActivityCount() >= 2) && inputHistory.hasInputFor(activityTracker.getCurrentActivity());
    }

    @Override
    public boolean isMandatory() {
        // Mandatory, so this must hold for a trigger regardless of the optional conditions.
        return true;
    }
}
