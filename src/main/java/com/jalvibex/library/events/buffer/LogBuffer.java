/*
 * Buffers log events, writes them as a version 1 JSON object under the "logs" key, and supplies
 * Info as the level for logs recorded without one.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.IOException;
import java.util.List;

public class LogBuffer extends EventBuffer<LogEvent> {
    private static final String tag = LogBuffer.class.getSimpleName();

    public LogBuffer() {
        super(tag);
    }

    public void writeLogEvents(List<String> inputFilePaths, long headerLength, String outputFilePath) throws IOException {
        writeJsonFile(inputFilePaths, headerLength, outputFilePath, "logs", 1);
    }

    public JalvibexLogLevel getDefaultLogLevel() {
        return JalvibexLogLevel.Info;
    }
}
