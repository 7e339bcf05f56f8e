/*
 * A versioned container that serialises a list of GeneralEvent objects as a JSON array under
 * "events". It parses back from a JSON string by delegating each array element to
 * GeneralEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralEventFile implements JsonSerializable {

    private static final String sLogTag = GeneralEventFile.class.getSimpleName();

    public int version;
    public List<GeneralEvent> events;

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        try {

            // An int boxes to a non-null value, so putOpt always writes "version" here, with 0
            // when unset.
            result.putOpt("version", version);

            if (events != null) {

                final JSONArray eventsJson = new JSONArray();

                // A null element throws inside the loop. The error is logged, and the "events" key
                // is left out of the result.
                for (final GeneralEvent event : events) {

                    eventsJson.put(event.toJsonObject());
                }

                result.put("events", eventsJson);
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    @SuppressWarnings("unused")
    public static GeneralEventFile fromJsonString (final String json) {

        if (json == null) {

            return null;
        }

        try {

            final JSONObject jsonObj = new JSONObject(json);

            final GeneralEventFile result = new GeneralEventFile();

            if (jsonObj.has("version")) {

                result.version = jsonObj.getInt("version");
            }

            if (jsonObj.has("events")) {

                // A non-array "events" value fails the cast, so the catch returns null for the
                // whole file.
                final JSONArray eventsArr = (JSONArray) jsonObj.get("events");
                result.events = new ArrayList<>(eventsArr.length());

                for (int i = 0; i < eventsArr.length(); i++) {

                    // getJSONObject throws for an element that is not an object, which fails the
                    // entire parse rather than skipping that one element.
                    final GeneralEvent generalEvent = GeneralEvent.fromJsonObject(eventsArr.getJSONObject(i));

                    // Elements that GeneralEvent.fromJsonObject turns into null are dropped, so
                    // the list can be shorter than the JSON array.
                    if (generalEvent != null) {

                        result.events.add(generalEvent);
                    }
                }
            }

            return result;

        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json, ex);

            return null;
        }
    }
}
