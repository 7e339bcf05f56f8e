/*
 * A log entry that extends Event with a message and an int level, and fulfils JalvibexLog through
 * getters and setters that convert the level with JalvibexLogLevel. It can be built from a
 * java.util.logging LogRecord, copied, configured fluently, or restored from JSON. The public
 * static fillFromJson is the shared reader that subclasses call before reading their own keys.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.logs.JalvibexLog;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.logging.LogRecord;

import org.json.JSONObject;

/**
 * A log entry whose level is kept as an int and mapped to JalvibexLogLevel only on access.
 */
public class LogEvent extends Event implements JalvibexLog {

    private static final String sLogTag = LogEvent.class.getSimpleName();

    public String message;
    /**
     * The raw int form of a JalvibexLogLevel. withLevel and JSON parsing store any int unchecked.
     */
    public int level;

    public LogEvent() {
        super();
    }

    protected LogEvent(LogEvent other) {
        super(other);

        this.message = other.message;
        this.level = other.level;
    }

    public LogEvent(long timeStamp) {
        super(timeStamp);
    }

    /**
     * The time comes from the record's millis. getMessage gives the raw message without parameters
     * substituted, and the record level is mapped through JalvibexLogLevel to its int value.
     */
    public LogEvent(LogRecord record) {
        super(record.getMillis());

        this.message = record.getMessage();
        this.level = JalvibexLogLevel.fromLogRecordLevel(record.getLevel()).getIntValue();
    }

    public LogEvent withMessage(String message) {

        this.message = message;

        return this;
    }

    public LogEvent withLevel(int level) {

        this.level = level;

        return this;
    }

    @Override
    public void fillJsonObject(JSONObject json) {

        super.fillJsonObject(json);

        try {

            json.putOpt("message", message);
            json.put("level", level);

        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    public static LogEvent fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        // No try block is needed here because fillFromJson catches its own errors. A non-null json
        // therefore always yields an event, possibly only partly filled.
        final LogEvent result = new LogEvent();

        fillFromJson(json, result);

        return result;
    }

    public static void fillFromJson(JSONObject json, LogEvent result) {

        // Guards the subclass path, where this method is called directly rather than through
        // fromJsonObject.
        if (json == null) {

            return;
        }

        try {

            // Event.fillFromJson has its own catch, so a bad timestamp does not stop the message
            // and level from being read.
            Event.fillFromJson(json, result);

            if (json.has("message")) {

                result.message = json.getString("message");
            }

            if (json.has("level")) {

                // An absent "level" leaves 0 in place.
                result.level = json.getInt("level");
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a LogEvent never equals an InternalLogEvent, even when every
        // shared field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LogEvent logEvent = (LogEvent) o;

        if (level != logEvent.level) return false;
        return message != null ? message.equals(logEvent.message) : logEvent.message == null;
    }

    @Override
    public int hashCode() {
        // Combines the base timestamp hash with message and level, the same fields equals
        // compares.
        return ObjectUtils.hash(super.hashCode(), message, level);
    }

    @Override
    public String getMessage() {

        return message;
    }

    @Override
    public void setMessage(String message) {

        this.message = message;
    }

    @Override
    public JalvibexLogLevel getLevel() {

        // The level is converted from the stored int on every call, not cached.
        return JalvibexLogLevel.fromIntValue(level);
    }

    @Override
    public void setLevel(JalvibexLogLevel level) {

        // A null argument stores the Info level's int value rather than failing.
        this.level = level == null ? JalvibexLogLevel.Info.getIntValue() : level.getIntValue();
    }

}
