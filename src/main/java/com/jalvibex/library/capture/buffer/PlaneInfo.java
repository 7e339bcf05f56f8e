package com.jalvibex.library.capture.buffer;

import android.annotation.TargetApi;
import android.media.Image;

/**
 * Layout of a frame's single pixel plane: bytes per row, bytes per pixel and number of rows.
 */
public class PlaneInfo {

    private final int rowStride;
    private final int pixelStride;
    private final int height;

    public PlaneInfo(int rowStride, int pixelStride, int height) {
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.height = height;
    }

    /**
     * The rows are counted from the buffer, whose last row carries no padding.
     */
    @TargetApi(19)
    public PlaneInfo(Image.Plane plane) {
        this(plane.getRowStride(), plane.getPixelStride(),
                (plane.getBuffer().capacity() + plane.getRowStride() - 1) / plane.getRowStride());
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getHeight() {
        return height;
    }
}
