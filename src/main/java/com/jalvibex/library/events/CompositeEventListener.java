/*
 * Forwards each event to every listener in a list copied once at construction, in list order, with
 * the same name and data.
 */
package com.jalvibex.library.events;

import java.util.ArrayList;
import java.util.List;

public class CompositeEventListener implements EventListener {
    private final List<EventListener> listeners = new ArrayList<>();

    public CompositeEventListener() {
    }

    public CompositeEventListener(List<EventListener> listeners) {
        this.listeners.addAll(listeners);
    }

    @Override
    public void onEvent(String name, Object data) {
        for (EventListener listener : listeners) {
            listener.onEvent(name, data);
        }
    }
}
