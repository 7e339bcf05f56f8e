/*
 * Abstract base for timestamped events that serialise to JSON. toJsonObject creates an empty
 * object and hands it to the overridable fillJsonObject. Each subclass override calls super first,
 * so the timestamp is written before the subclass fields. On the reading side, subclasses call the
 * static fillFromJson to restore the timestamp before reading their own keys.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class Event implements JsonSerializable, Serializable {

    private static final String sLogTag = Event.class.getSimpleName();

    /**
     * Epoch milliseconds, taken from System.currentTimeMillis when no explicit value is given.
     */
    public long timestamp;

    public Event(long timeStamp) {

        this.timestamp = timeStamp;
    }

    public Event() {

        this(System.currentTimeMillis());
    }

    protected Event(Event other) {

        this.timestamp = other.timestamp;
    }

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        // Dynamic dispatch here means a subclass gets its full JSON from this method without
        // overriding toJsonObject.
        fillJsonObject(result);

        return result;
    }

    public void fillJsonObject(final JSONObject json) {

        try {

            json.put("timestamp", timestamp);
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    /**
     * The timestamp is replaced only when the key is present, so a freshly constructed event keeps
     * its construction time otherwise. Errors are logged, not thrown.
     */
    public static void fillFromJson (final JSONObject json, final Event event) {

        try {

            if (json.has("timestamp")) event.timestamp = json.getLong("timestamp");
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any Event subclass passes this check, so this method alone matches two events with equal
        // timestamps regardless of their type.
        if (!(o instanceof Event)) return false;
        Event event = (Event) o;
        return timestamp == event.timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits by XORing its high and low halves. For example,
        // 0x100000001 gives 0x100000000, which casts to 0.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return "Event{" +
                "timestamp=" + timestamp +
                '}';
    }
}
