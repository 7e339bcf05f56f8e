/*
 * Converts the orientation code that SessionManager's device info reports for a context into one
 * of three values; landscape and portrait map directly, and square or any other code becomes
 * Mixed.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

public enum Orientation
{
    Portrait,
    Landscape,
    Mixed;

    public static Orientation fromCurrentConfig(Context context) {
        return fromCode(SessionManager.getInstance().getDeviceInfo().getOrientation(context));
    }

    private static Orientation fromCode(int code) {
        switch (code) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return Landscape;
            case Configuration.ORIENTATION_PORTRAIT:
                return Portrait;
            case Configuration.ORIENTATION_SQUARE:
            default:
                return Mixed;
        }
    }
}
