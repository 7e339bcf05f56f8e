/*
 * Defines five log levels, each with a 1-based rank and a logcat letter, and converts to them from
 * java.util.logging levels, logcat letters and ranks.
 */
package com.jalvibex.library.events;

import java.util.logging.Level;

public enum JalvibexLogLevel {
    Error(1, 'E'),
    Warning(2, 'W'),
    Info(3, 'I'),
    Debug(4, 'D'),
    Verbose(5, 'V');

    private int mIntValue;
    private char mLogcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol)
    {
        mIntValue = intValue;
        mLogcatSymbol = logcatSymbol;
    }

    public int getIntValue()
    {
        return mIntValue;
    }

    public char getLogcatSymbol() {
        return mLogcatSymbol;
    }

    public static JalvibexLogLevel fromLogRecordLevel(java.util.logging.Level recordLevel) {
        // Compares by identity with the standard constants, so OFF, ALL and custom Level objects
        // fall through to Verbose; CONFIG maps to Info and FINER to Debug.
        if (recordLevel == Level.SEVERE) {
            return Error;
        } else if (recordLevel == Level.WARNING) {
            return Warning;
        } else if (recordLevel == Level.INFO || recordLevel == Level.CONFIG) {
            return Info;
        } else if (recordLevel == Level.FINE || recordLevel == Level.FINER) {
            return Debug;
        } else if (recordLevel == Level.FINEST) {
            return Verbose;
        } else {
            return Verbose;
        }
    }

    public static JalvibexLogLevel fromLogcatSymbol(Character symbol) {
        if (symbol == null) {
            return null;
        }

        // Case-insensitive; 'F' also maps to Error, and any other letter gives null, as null input
        // does.
        if (symbol == 'e' || symbol == 'E' || symbol == 'f' || symbol == 'F') {
            return Error;
        } else if (symbol == 'w' || symbol == 'W') {
            return Warning;
        } else if (symbol == 'i' || symbol == 'I') {
            return Info;
        } else if (symbol == 'd' || symbol == 'D') {
            return Debug;
        } else if (symbol == 'v' || symbol == 'V') {
            return Verbose;
        } else {
            return null;
        }
    }

    public static JalvibexLogLevel fromIntValue(int value) {
        // Relies on declaration order matching the ranks: 3 gives index 2, Info, while 0 or 6 fall
        // outside and give null.
        final int index = value - 1;
        JalvibexLogLevel[] levels = JalvibexLogLevel.values();
        return (index >= 0 && index < levels.length) ? levels[index] : null;
    }
}
