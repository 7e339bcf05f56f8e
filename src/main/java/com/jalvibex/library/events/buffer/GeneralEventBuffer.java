/*
 * Buffers general events and writes them as a version 1 JSON object with the events under the
 * "events" key.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.io.IOException;
import java.util.List;

class GeneralEventBuffer extends EventBuffer<GeneralEvent> {
    private static final String tag = GeneralEventBuffer.class.getSimpleName();

    public GeneralEventBuffer() {
        super(tag);
    }

    public void writeEvents(List<String> inputFilePaths, long headerLength, String outputFilePath) throws IOException {
        writeJsonFile(inputFilePaths, headerLength, outputFilePath, "events", 1);
    }
}
