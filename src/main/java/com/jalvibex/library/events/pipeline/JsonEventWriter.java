/*
 * Streams filtered events to a Writer as JSON text separated by commas; no enclosing brackets are
 * written.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;

import java.io.IOException;
import java.io.Writer;

public class JsonEventWriter<T extends JsonSerializable> extends FilteredWriter {
    private final Writer writer;
    private boolean hasWritten;

    public JsonEventWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeEvent(T ev) throws IOException {
        ev = (T) super.applyFilter(ev);
        if (ev == null) {
            return;
        }

        // The comma goes only before the second and later events, so three events give a,b,c;
        // events dropped by the filter don't count.
        if (hasWritten) {
            writer.append(',');
        }

        String evStr = JsonUtils.toJsonString(ev.toJsonObject());
        writer.append(evStr);
        hasWritten = true;
    }

    @Override
    public void write(Object ev) throws IOException {
        writeEvent((T)ev);
    }
}
