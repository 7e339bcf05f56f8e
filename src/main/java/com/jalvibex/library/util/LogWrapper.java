package com.jalvibex.library.util;

public final class LogWrapper {
    private LogWrapper() {
    }

    public static void logException(String tag, String message, Throwable throwable) {
        JalvibexLogger.logError(tag, message, throwable);
    }
}
