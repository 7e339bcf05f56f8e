package com.jalvibex.library.capture.buffer;

import java.nio.ByteBuffer;

/**
 * Wrapper around byte buffer and simple set of it's properties.
 */
public class FrameBuffer {

    /**
     * Row stride is kept apart from the width because rows may be padded, so a row can be longer
     * than width times bytes per pixel.
     */
    public final ByteBuffer buffer;
    public final int rowStride;

    public FrameBuffer(ByteBuffer buffer, int rowStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
    }
}
