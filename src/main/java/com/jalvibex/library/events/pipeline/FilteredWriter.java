/*
 * Base for writers that pass each event through an optional filter; with no filter set, events
 * pass unchanged.
 */
package com.jalvibex.library.events.pipeline;

public abstract class FilteredWriter<T> implements EventWriter<T> {
    private EventFilter<T> filter;

    public void setFilter(EventFilter<T> filter) {
        this.filter = filter;
    }

    protected T applyFilter(T ev) {
        if (filter != null) {
            return filter.apply(ev);
        }
        return ev;
    }
}
