package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Returns the latest trace value for each key.
 */
public interface TraceEventProvider2 {
    HashMap<String, TraceEvent> getTraceEvents();
}
