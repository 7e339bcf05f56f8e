/*
 * Buffers touch events and writes them as version 1 JSON under "events", passing each through a
 * SkipFrameFilter built from the skipped frames that EventRecorder reads just before.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.SkipFrameFilter;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.io.IOException;
import java.util.List;

class TouchEventBuffer extends EventBuffer<TouchEvent> {
    private static final String tag = TouchEventBuffer.class.getSimpleName();

    public TouchEventBuffer() {
        super(tag);
    }

    public void writeTouchEvents(List<String> inputFilePaths, long headerLength, String outputFilePath, List<SkipFrameEvent> skipFrames) throws IOException {
        writeJsonFileWithAdapter(inputFilePaths, headerLength, outputFilePath, "events", 1, new SkipFrameFilter(skipFrames));
    }
}
