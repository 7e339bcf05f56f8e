/*
 * Collects events in memory and drops any that the filter turns into null; write casts its
 * argument to T without checking.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventCollector<T extends Event> extends FilteredWriter {

    private final List<T> events = new ArrayList<>();

    public void addEvent(T ev) {
        ev = (T) super.applyFilter(ev);
        if (ev == null) {
            return;
        }

        events.add(ev);
    }

    public List<T> getEvents() {
        // Returns the live list rather than a copy, so callers see events added later.
        return events;
    }

    @Override
    public void write(Object ev) throws IOException {
        addEvent((T)ev);
    }
}
