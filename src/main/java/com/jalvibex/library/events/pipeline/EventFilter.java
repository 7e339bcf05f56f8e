/*
 * Transforms an event; the pipeline writers treat a null result as dropping it.
 */
package com.jalvibex.library.events.pipeline;

public interface EventFilter<T> {
    T apply(T ev);
}
