package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true if:
 * 1) There was UI input within 1 sec before the triggering event and the event was less than 1.5 sec ago
 * 2) There was a press in the last 300 ms and the event was less than 700 ms ago
 *    (or less than 1.5 sec ago when the app was in multi-window mode at the event)
 */
public class TouchCondition implements TriggerCondition {

    /**
     * State kept between calls; it is reset only by calls with startedFromEvent set to true.
     */
    private long eventTime;
    private boolean pending;
    private boolean wasInMultiWindowMode;

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        SessionManager session = SessionManager.getInstance();

        if (startedFromEvent) {
            eventTime = currentTimeMillis;
            wasInMultiWindowMode = session.getRecordingGate().isInMultiWindowMode();
            // Looks for UI input in the second before the event.
            pending = inputHistory.hasUiInputSince(currentTimeMillis - 1000L);
        }

        boolean isPressed = inputHistory.hasTouchSince(currentTimeMillis - 300L);
        // With eventTime 0 (no event yet) both windows are false, because the difference is the
        // whole current time.
        boolean isRecentlyPressed = currentTimeMillis - eventTime < 700L;
        boolean wasRecentlyPressed = currentTimeMillis - eventTime < 1500L;

        // Pending UI input keeps triggering for 1.5 s after the event, whatever happens with
        // touches.
        if (pending && currentTimeMillis - eventTime < 1500L) {
            return true;
        }

        // A touch in the last 300 ms counts within 700 ms of the event, or within 1500 ms if the
        // app was in multi-window mode at the event.
        if (isPressed && (isRecentlyPressed || (wasInMultiWindowMode && wasRecentlyPressed))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
