/*
 * Holds a versioned list of network events and converts it to and from JSON shaped as {"version":
 * n, "events": [...]}. Each event's JSON comes from NetworkEvent's own methods, so the per-event
 * format lives there and this class only wraps the list.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkEventFile implements JsonSerializable {

    private static final String sLogTag = NetworkEventFile.class.getSimpleName();

    public int version;
    /**
     * Null when the parsed JSON had no "events" key, and the key is then also left out on output.
     */
    public List<NetworkEvent> events;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // version is an int and is never null, so putOpt always writes it.
            result.putOpt("version", version);
            if (events != null) {
                JSONArray array = new JSONArray();

                for (NetworkEvent event : events) {
                    array.put(event.toJsonObject());
                }

                result.put("events", array);
            }
        } catch (Exception e) {
            // After any exception the partly filled object is still returned, for example with
            // "version" but without "events".
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static NetworkEventFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            NetworkEventFile result = new NetworkEventFile();

            if (jsonObject.has("version")) {
                result.version = jsonObject.getInt("version");
            }

            if (jsonObject.has("events")) {
                // A non-array "events" value fails this cast, and a non-object element fails
                // getJSONObject; either ends the whole parse with null.
                JSONArray array = (JSONArray) jsonObject.get("events");
                result.events = new ArrayList<>(array.length());

                for (int c = 0; c < array.length(); c++) {
                    NetworkEvent event = NetworkEvent.fromJsonObject(array.getJSONObject(c));
                    // A null from NetworkEvent.fromJsonObject drops that entry, so the list can be
                    // shorter than the JSON array.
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
