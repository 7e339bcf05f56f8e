/*
 * Classifies a display as Horizontal when it is wider than tall and Vertical otherwise, so a
 * square display counts as Vertical.
 */
package com.jalvibex.library.data;

import android.graphics.PointF;

public enum DisplayOrientation {
    Vertical,
    Horizontal;

    public static DisplayOrientation get(PointF displaySize) {
        return displaySize.x > displaySize.y ? DisplayOrientation.Horizontal : DisplayOrientation.Vertical;
    }

    public static DisplayOrientation get(int displayWidth, int displayHeight) {
        return displayWidth > displayHeight ? DisplayOrientation.Horizontal : DisplayOrientation.Vertical;
    }
}
