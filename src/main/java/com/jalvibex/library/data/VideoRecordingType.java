package com.jalvibex.library.data;

/**
 * Ordered from the most to the least restrictive.
 */
public enum VideoRecordingType {
    None,
    ViewDrawingCache,
    MediaProjection;

    public boolean hasVideo() {
        return this != None;
    }

    /**
     * Returns the more restrictive of the two.
     */
    public static VideoRecordingType merge(VideoRecordingType a, VideoRecordingType b) {
        return a.ordinal() < b.ordinal() ? a : b;
    }
}
