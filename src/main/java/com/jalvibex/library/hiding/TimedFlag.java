/*
 * Tracks a boolean plus the time of its last qualifying change, where TriggerMode picks whether
 * turning true, turning false or either stamps the time. Callers then ask whether the flag is on
 * or changed recently.
 */
package com.jalvibex.library.hiding;

public class TimedFlag {
    private boolean active;
    private Long lastChangeTime;
    private final Long duration;
    private final TriggerMode mode;

    public enum TriggerMode {
        OnTrue,
        OnFalse,
        Both
    }

    public TimedFlag(long duration, TriggerMode mode) {
        this.duration = duration;
        this.mode = mode;
    }

    public TimedFlag(TriggerMode mode) {
        this.mode = mode;
        this.duration = null;
    }

    public void setActive(boolean value) {
        if (active == value) {
            return;
        }

        active = value;

        recordChange(value);
    }

    /**
     * Unlike setActive this leaves active as it is, so on a flag driven only this way active stays
     * false and each call with true stamps the time again.
     */
    public void setActiveIfChanged(boolean newValue) {
        if (active == newValue) {
            return;
        }

        recordChange(newValue);
    }

    /**
     * Without a duration this is always false; with duration 500, a change 300 ms ago still counts
     * as held.
     */
    public boolean isHeld() {
        if (duration == null) {
            return false;
        }

        return active || (lastChangeTime != null && System.currentTimeMillis() - lastChangeTime <= duration);
    }

    /**
     * E.g. a change stamped at 1000 makes this true for timestamp 900 and false for 1100 while
     * inactive.
     */
    public boolean isHeldSince(long timestamp) {
        return active || (lastChangeTime != null && lastChangeTime >= timestamp);
    }

    private void recordChange(boolean value) {
        if (mode == TriggerMode.Both ||
            (value && mode == TriggerMode.OnTrue) ||
            (!value && mode == TriggerMode.OnFalse)) {
            lastChangeTime = System.currentTimeMillis();
        }
    }
}
