package com.jalvibex.library.capture;

import android.support.annotation.NonNull;

/**
 * Retrieves screen image for the {@link ScreenCapture}.
 */
abstract class Capturer {

    /**
     * Target for every frame this capturer produces.
     */
    protected final FrameSink sink;

    protected Capturer(@NonNull FrameSink sink) {
        this.sink = sink;
    }
}
