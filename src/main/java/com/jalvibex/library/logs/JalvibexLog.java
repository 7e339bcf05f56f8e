/*
 * Contract for a log record whose message text and severity level can be read and replaced.
 */
package com.jalvibex.library.logs;

import com.jalvibex.library.events.JalvibexLogLevel;

public interface JalvibexLog {
    String getMessage();
    void setMessage(String message);

    JalvibexLogLevel getLevel();
    void setLevel(JalvibexLogLevel level);
}
