package com.jalvibex.library.util;

public final class LogUtils {
    private LogUtils() {
    }

    public static void logError(String tag, String message, Throwable throwable) {
        JalvibexLogger.logError(tag, message, throwable);
    }
}
