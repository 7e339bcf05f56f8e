/*
 * Buffers internal log events with a per-file cap and reads files back into an InternalLogFile.
 * open resets the count, addEvent enforces the cap, and readInternalLogFile waits for the last
 * close before reading.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.events.pipeline.EventCollector;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.List;

class InternalLogBuffer extends EventBuffer<InternalLogEvent> {
    private static final String tag = InternalLogBuffer.class.getSimpleName();
    /**
     * Events accepted since the last open, including deferred events re-added by open.
     */
    private volatile int logCount;

    public InternalLogBuffer() {
        super(tag);
    }

    @Override
    public boolean open(String filePath, Long timestampLimit, boolean writePending, boolean force) {
        logCount = 0;
        return super.open(filePath, timestampLimit, writePending, force);
    }

    @Override
    protected boolean addEvent(InternalLogEvent event, boolean writePending) {
        // Unlike the base class, an event past the limit is dropped even when writePending is set.
        if (!isBeforeLimit(event)) {
            return false;
        }

        InternalLogEvent effectiveEvent = event;

        // The 1001st event is replaced by a copy carrying a notice message, and from the 1002nd on
        // events are refused until the next open.
        if (logCount == 1000) {
            effectiveEvent = new InternalLogEvent(event);
            effectiveEvent.withMessage("Too many internal logs for the fragment.");
        } else if (logCount > 1000) {
            return false;
        }

        boolean result = super.addEvent(effectiveEvent, writePending);

        if (result) {
            ++logCount;
        }

        return result;
    }

    public InternalLogFile readInternalLogFile(List<String> files, long headerLength) throws IOException {
        InternalLogFile logFile = new InternalLogFile();
        logFile.version = 1;

        waitForClose(tag);
        EventCollector<InternalLogEvent> logEvents = new EventCollector<>();
        readEvents(files, headerLength, logEvents);
        logFile.logs = logEvents.getEvents();

        return logFile;
    }
}
