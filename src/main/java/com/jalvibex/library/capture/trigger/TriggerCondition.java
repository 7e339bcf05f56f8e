package com.jalvibex.library.capture.trigger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.hiding.InputHistory;

/**
 * Input condition that decides whether recording should be triggered.
 */
public interface TriggerCondition {

    /**
     * forceIfAllowed lets a condition skip its settling delay; startedFromEvent tells stateful
     * conditions to capture a new reference time.
     */
    boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent);

    /**
     * Mandatory conditions must hold no matter what the other conditions return.
     */
    boolean isMandatory();
}
