package com.jalvibex.library.util.gui;

import android.app.Activity;

public final class CaptureUtils {
    private CaptureUtils() {
    }

    /**
     * An activity that is finishing or has no window cannot be captured.
     */
    public static boolean isCaptureBlocked(Activity activity) {
        return activity.isFinishing() || activity.getWindow() == null;
    }
}
