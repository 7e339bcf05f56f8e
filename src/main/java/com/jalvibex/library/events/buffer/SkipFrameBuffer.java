/*
 * Buffers skipped-frame events, refusing repeated synthetic ones, and reads them back as a list
 * after the last close has finished.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.EventCollector;

import java.io.IOException;
import java.util.List;

class SkipFrameBuffer extends EventBuffer<SkipFrameEvent> {
    private static final String tag = SkipFrameBuffer.class.getSimpleName();
    private SkipFrameEvent lastSkipFrame;

    SkipFrameBuffer() {
        super(tag);
    }

    @Override
    protected boolean addEvent(SkipFrameEvent event, boolean writePending) {
        // A synthetic event is kept only when the last event seen has another type: after an event
        // of type A, a synthetic A is refused while a synthetic B is kept.
        if (event.isSynthetic && (lastSkipFrame == null || lastSkipFrame.type == event.type)) {
            return false;
        }
        // Updated before the limit check, so an event refused for its timestamp still counts as
        // the last one.
        lastSkipFrame = event;
        return super.addEvent(event, writePending);
    }

    public List<SkipFrameEvent> readSkipFrames(List<String> files, long headerLength) throws IOException {
        waitForClose(tag);
        EventCollector<SkipFrameEvent> results = new EventCollector<>();
        readEvents(files, headerLength, results);
        return results.getEvents();
    }
}
