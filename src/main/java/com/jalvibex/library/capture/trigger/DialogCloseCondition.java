package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true when a dialog was closed within the last second (1.5 sec after a recent gesture) and there is input.
 */
public class DialogCloseCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        // A gesture in the last 2.5 s widens the window after a dialog close from 1000 ms to 1500
        // ms.
        long windowSize = inputHistory.hasGestureSince(currentTimeMillis - 2500L) ? 1500L : 1000L;
        long sinceLastDialogClose = currentTimeMillis - SessionManager.getInstance().state.getLastCloseDialogTimestamp();

        // hasInput(true) is required as well, so a dialog closing with no input does not trigger.
        return (sinceLastDialogClose < windowSize) && inputHistory.hasInput(true);
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
