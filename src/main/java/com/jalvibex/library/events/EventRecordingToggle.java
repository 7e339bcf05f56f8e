/*
 * Contract for switching event recording off and back on.
 */
package com.jalvibex.library.events;

public interface EventRecordingToggle {
    void disable();
    void enable();
}
