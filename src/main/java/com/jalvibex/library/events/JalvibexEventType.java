package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

/**
 * Enum constant names are sent as event names, so renaming a constant changes the recorded data.
 */
public enum JalvibexEventType {
    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,
    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,
    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification;

    /**
     * Creates general event based on event type and name.
     * @param name Name of event.
     * @param timestamp Timestamp of event.
     * @return Event.
     */
    public GeneralEvent createEvent(String name, long timestamp)
    {
        // The event type becomes the event name, and the given name goes into params under "name".
        GeneralEvent event = new GeneralEvent(timestamp).withName(toString());
        event.params = new HashMap<String, Object>();
        event.params.put("name", name);
        return event;
    }

    /**
     * Creates general event for orientation based on event type.
     * @param prev Orientation that was before rotation.
     * @param current Orientation that is after rotation.
     * @param timestamp Timestamp of event.
     * @return Event.
     */
    public GeneralEvent createEvent(DeviceOrientation prev, DeviceOrientation current, long timestamp)
    {
        GeneralEvent event = new GeneralEvent(timestamp).withName(toString());
        event.params = new HashMap<String, Object>(2);
        // Sends the enum codes from getCode, not real angles. Null orientations throw.
        event.params.put("prev", prev.getCode());
        event.params.put("current", current.getCode());
        return event;
    }
}
