/*
 * Sink that takes one event per call and may throw IOException.
 */
package com.jalvibex.library.events.pipeline;

import java.io.IOException;

public interface EventWriter<T> {
    void write(T ev) throws IOException;
}
