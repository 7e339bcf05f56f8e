/*
 * Supplies the current trace events as a map keyed by trace name.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface SystemTraceSource {
    HashMap<String, TraceEvent> getTraceEvents();
}
