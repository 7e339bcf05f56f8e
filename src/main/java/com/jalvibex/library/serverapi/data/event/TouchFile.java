/*
 * Holds a versioned list of touch events and converts it to and from JSON shaped as {"version": n,
 * "events": [...]}, passing each entry to TouchEvent's own JSON methods.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TouchFile implements JsonSerializable {

    private static final String sLogTag = TouchFile.class.getSimpleName();

    public int version;
    /**
     * Null when the parsed JSON had no "events" key; output then omits the key, while an empty
     * list gives an empty array.
     */
    public List<TouchEvent> events;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("version", version);
            if (events != null) {
                JSONArray array = new JSONArray();

                for (TouchEvent event : events) {
                    array.put(event.toJsonObject());
                }

                result.put("events", array);
            }
        } catch (Exception e) {
            // A failure partway leaves the keys already written, e.g. "version" without "events",
            // and that object is still returned.
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static TouchFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            TouchFile result = new TouchFile();

            if (jsonObject.has("version")) {
                result.version = jsonObject.getInt("version");
            }

            if (jsonObject.has("events")) {
                // A non-array value fails this cast and the whole parse returns null, whereas a
                // single bad event does not.
                JSONArray array = (JSONArray) jsonObject.get("events");
                result.events = new ArrayList<>(array.length());

                for (int c = 0; c < array.length(); c++) {
                    TouchEvent event = TouchEvent.fromJsonObject(array.getJSONObject(c));
                    // TouchEvent.fromJsonObject returns null for an event it cannot parse, and
                    // that entry is dropped.
                    if (event != null) {
                        result.events.add(event);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }
}
