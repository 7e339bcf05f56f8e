package com.jalvibex.library.encode.mediacodec;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Pixel and system helpers used by the capture path.
 */
public class VideoUtilities {
    /**
     * RGBA bytes painted over covered areas: opaque grey, apart from the black letterbox.
     */
    private static final byte[] COVER_COLOR = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0xFF};

    /**
     * Paints rectCount rectangles, given as left, right, top, bottom with the right and bottom
     * pixels included, in place over a frame of 4-byte pixels. Returns the frame, or null when
     * the arguments describe no frame.
     */
    public static Object coverRects(ByteBuffer frame, int capacity, IntBuffer rects, int rectCount, int rowStride, int height) {
        if (frame == null || rects == null || rowStride <= 0) {
            return null;
        }

        int width = rowStride / 4;
        for (int i = 0; i < rectCount; i++) {
            int left = Math.max(0, rects.get(i * 4));
            int right = Math.min(width - 1, rects.get(i * 4 + 1));
            int top = Math.max(0, rects.get(i * 4 + 2));
            int bottom = Math.min(height - 1, rects.get(i * 4 + 3));

            for (int row = top; row <= bottom; row++) {
                for (int col = left; col <= right; col++) {
                    int index = row * rowStride + col * 4;
                    if (index + 4 > capacity) {
                        break;
                    }
                    for (int k = 0; k < 4; k++) {
                        frame.put(index + k, COVER_COLOR[k]);
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Clock ticks per second of the kernel's process times; null when unknown.
     */
    public static Long getClockTicks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        try {
            return Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Exception e) {
            return null;
        }
    }
}
