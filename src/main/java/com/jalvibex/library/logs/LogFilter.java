package com.jalvibex.library.logs;

/**
 * Decides which logcat records are recorded. A record is kept only if the filter hands it to the
 * listener; it may edit the record first.
 */
public interface LogFilter {
    void filter(JalvibexLog log, LogListener listener);
}
