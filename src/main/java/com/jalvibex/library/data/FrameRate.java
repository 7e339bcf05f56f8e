/*
 * Maps three frame rate levels to integer codes 1 to 3 and to per-frame durations.
 */
package com.jalvibex.library.data;

public enum FrameRate {
    Low(1),
    Medium(2),
    High(3);

    private int mValue;

    FrameRate(int intValue) {
        mValue = intValue;
    }

    public int getIntValue() {
        return mValue;
    }

    /**
     * Low ignores the default and always gives 1000 ms; Medium doubles it, e.g. 40 ms becomes 80;
     * High uses it unchanged.
     */
    public static long getFrameDurationMs(FrameRate frameRate, long defaultDurationMs) {
        switch (frameRate) {
            case Low: return 1 * 1000;
            case Medium: return defaultDurationMs * 2;
            case High:
            default: return defaultDurationMs;
        }
    }

    /**
     * Code n maps to the nth constant by declaration order, so 1 gives Low and 3 gives High; any
     * other code returns null.
     */
    public static FrameRate fromIntValue(int intValue) {
        int valueIndex = intValue - 1;
        FrameRate[] values = values();
        if(valueIndex < 0 || valueIndex >= values.length) {
            return null;
        }
        return values[valueIndex];
    }
}
