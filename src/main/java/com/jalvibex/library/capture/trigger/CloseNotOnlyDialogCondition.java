package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true when a close event that was not only a dialog close happened in the last second
 * and there was input after it.
 */
public class CloseNotOnlyDialogCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both the 1000 ms window and input after the close are required.
        return ((currentTimeMillis - SessionManager.getInstance().state.getCloseNotOnlyDialogTimestamp()) < 1000L) && inputHistory.hasInputAfterClose();
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
