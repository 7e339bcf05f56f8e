package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true when the application went to foreground in the last second and there is pending input.
 */
public class RecentForegroundCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        // The 1000 ms window is measured against the stored foreground time; if that time was
        // never set, the difference is large and the check fails.
        return ((currentTimeMillis - SessionManager.getInstance().state.getLastAppGoToForegroundTimestamp()) < 1000L) && inputHistory.hasPendingInput();
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
