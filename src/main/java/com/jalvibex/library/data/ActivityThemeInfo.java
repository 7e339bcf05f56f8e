/*
 * Immutable pair of window flags, translucent and floating, set once by the constructor and read
 * through public final fields.
 */
package com.jalvibex.library.data;

public class ActivityThemeInfo { // immutable
    public final boolean IsWindowTranslucent;
    public final boolean IsWindowFloating;

    public ActivityThemeInfo(final boolean isWindowTranslucent, final boolean isWindowFloating) {
        this.IsWindowTranslucent = isWindowTranslucent;
        this.IsWindowFloating = isWindowFloating;
    }
}
