package com.jalvibex.library.logs;

/**
 * Receives a log record that a LogFilter keeps; the record may have been edited.
 */
public interface LogListener {
    void onLog(JalvibexLog log);
}
