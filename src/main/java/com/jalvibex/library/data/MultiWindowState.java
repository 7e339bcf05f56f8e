package com.jalvibex.library.data;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * The half of the screen an app area occupies in split screen: left/right in landscape,
 * top/bottom in portrait. Full is an area that spans the screen.
 */
public enum MultiWindowState {
    Full,
    Left,
    Right,
    Top,
    Bottom;

    public static MultiWindowState get(Rect area, int orientation, DisplayMetrics metrics) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (area.width() < metrics.widthPixels) {
                return area.centerX() < metrics.widthPixels / 2 ? MultiWindowState.Left : MultiWindowState.Right;
            }
        } else if (area.height() <= metrics.heightPixels / 2 + 1) {
            return area.centerY() < metrics.heightPixels / 2 ? MultiWindowState.Top : MultiWindowState.Bottom;
        }
        return MultiWindowState.Full;
    }
}
