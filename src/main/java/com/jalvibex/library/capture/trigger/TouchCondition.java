package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Returns true if:
 * 1) There was UI input within 1 sec before the triggering event and the event was less than 1.5 sec ago
 * 2) There was a press in the last 300 ms and the event was less than 700 ms ago
 *    (or less than 1.5 sec ago when the recording gate was open)
 */
public class TouchCondition implements TriggerCondition {

    /**
     * State kept between calls; it is reset only by calls with startedFromEvent set to true.
     */
    private long pressTime;
    private boolean pending;
    private boolean wasPressed;

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        long currentTimeMillis = System.currentTimeMillis();
        SessionManager session = SessionManager.getInstance();

        if (startedFromEvent) {
            pressTime = currentTimeMillis;
            wasPressed = session.getRecordingGate().isInMultiWindowMode();
            // Looks for UI input in the second before the event.
            pending = inputHistory.hasUiInputSince(currentTimeMillis - 1000L);
        }

        boolean isPressed = inputHistory.hasTouchSince(currentTimeMillis - 300L);
        // With pressTime 0 (no event yet) both windows are false, because the difference is the
        // whole current time.
        boolean isRecentlyPressed = currentTimeMillis - pressTime < 700L;
        boolean wasRecentlyPressed = currentTimeMillis - pressTime < 1500L;

        // Pending UI input keeps triggering for 1.5 s after the event, whatever happens with
        // touches.
        if (pending && currentTimeMillis - pressTime < 1500L) {
            return true;
        }

        // A touch in the last 300 ms counts within 700 ms of the event, or within 1500 ms if the
        // gate was open at the event.
        if (isPressed && (isRecentlyPressed || (wasPressed && wasRecentlyPressed))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
