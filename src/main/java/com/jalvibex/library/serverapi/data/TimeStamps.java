/*
 * Holds a start and end pair of longs and converts it to and from an org.json JSONObject under the
 * keys "start" and "end", so toJsonObject and fromJsonObject round-trip both values.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class TimeStamps implements JsonSerializable {

    private static final String sLogTag = TimeStamps.class.getSimpleName();

    public long start;
    public long end;

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        // Any exception is logged, and the object is returned with whatever was put before the
        // failure.
        try {

            result.put("start", start);
            result.put("end", end);
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    public static TimeStamps fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        try {

            final TimeStamps result = new TimeStamps();

            // A missing key leaves the field at 0. A value that cannot be read as a long throws,
            // and the catch then returns null for the whole object.
            if (json.has("start")) {

                result.start = json.getLong("start");
            }

            if (json.has("end")) {

                result.end = json.getLong("end");
            }

            return result;
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);

            return null;
        }
    }
}
