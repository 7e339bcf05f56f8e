/*
 * Five severity levels carrying integer codes 1 to 5.
 */
package com.jalvibex.library.data;

public enum IssueSeverity {
    VeryLow(1),
    Medium(2),
    High(3),
    Critical(4),
    Blocker(5);

    private final int value;
    IssueSeverity(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    /**
     * Code n maps to the nth constant, so declaration order must match the codes; values outside 1
     * to 5 return null.
     */
    public static IssueSeverity fromIntValue(int intValue) {
        int valueIndex = intValue - 1;
        IssueSeverity[] values = values();
        if(valueIndex < 0 || valueIndex >= values.length) {
            return null;
        }
        return values[valueIndex];
    }
}
