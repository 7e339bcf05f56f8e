/*
 * A versioned container that serialises InternalLogEvent objects as a JSON array under "logs". It
 * parses back from a JSON string by delegating each array element to
 * InternalLogEvent.fromJsonObject and keeping only the non-null results.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalLogFile implements JsonSerializable {

    private static final String sLogTag = InternalLogFile.class.getSimpleName();

    public int version;
    public List<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        try {

            // "version" is always written, as 0 when unset.
            result.put("version", version);

            if (logs != null) {

                final JSONArray logsJson = new JSONArray();

                // A null element throws here. The error is logged, and the result is returned
                // without the "logs" key.
                for (final InternalLogEvent event : logs) {

                    logsJson.put(event.toJsonObject());
                }

                result.put("logs", logsJson);
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    public static InternalLogFile fromJsonString (final String json) {

        if (json == null) {

            return null;
        }

        try {

            final JSONObject jsonObj = new JSONObject(json);

            final InternalLogFile result = new InternalLogFile();

            if (jsonObj.has("version")) {

                result.version = jsonObj.getInt("version");
            }

            if (jsonObj.has("logs")) {

                // If "logs" is not a JSON array, the cast fails and the whole parse returns null.
                final JSONArray eventsArr = (JSONArray) jsonObj.get("logs");
                // The list is presized to the array length, but it can end up shorter because null
                // results are skipped.
                result.logs = new ArrayList<>(eventsArr.length());

                for (int i = 0; i < eventsArr.length(); i++) {

                    // getJSONObject throws when an element is not an object, which discards the
                    // whole file rather than that single entry.
                    final InternalLogEvent internalLog = InternalLogEvent.fromJsonObject(eventsArr.getJSONObject(i));

                    if (internalLog != null) {

                        result.logs.add(internalLog);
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
