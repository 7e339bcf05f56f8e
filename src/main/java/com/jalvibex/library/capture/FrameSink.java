package com.jalvibex.library.capture;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.capture.buffer.FrameOptions;
import com.jalvibex.library.capture.buffer.PlaneInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Accepts new frames produced by {@link Capturer}.
 */
interface FrameSink {

    /**
     * Called for all new frames produced by Capturers
     * (for both media projection and view hierarchy).
     */
    void onFrame(ByteBuffer buffer, PlaneInfo planeInfo, FrameOptions options, long timestamp, boolean frameMissing)
            throws IOException, JalvibexException;
}
