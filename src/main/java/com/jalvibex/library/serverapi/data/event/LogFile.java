/*
 * A versioned container that writes LogEvent objects into a JSON array under "logs" and rebuilds
 * them from a JSON string through LogEvent.fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFile implements JsonSerializable {

    private static final String sLogTag = LogFile.class.getSimpleName();

    public int version;
    public List<LogEvent> logs;

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        try {

            // The int boxes to a non-null value, so putOpt always writes "version", with 0 when
            // unset.
            result.putOpt("version", version);

            if (logs != null) {

                final JSONArray logsJson = new JSONArray();

                // A null entry throws inside this loop. The error is logged, and the "logs" key is
                // omitted from the result.
                for (final LogEvent event : logs) {

                    logsJson.put(event.toJsonObject());
                }

                result.put("logs", logsJson);
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    public static LogFile fromJsonString (final String json) {

        if (json == null) {

            return null;
        }

        try {

            final JSONObject jsonObj = new JSONObject(json);

            final LogFile result = new LogFile();

            if (jsonObj.has("version")) {

                result.version = jsonObj.getInt("version");
            }

            if (jsonObj.has("logs")) {

                // A "logs" value that is not a JSON array fails the cast, and the catch turns the
                // whole parse into null.
                final JSONArray logsArr = (JSONArray) jsonObj.get("logs");
                result.logs = new ArrayList<>(logsArr.length());

                for (int i = 0; i < logsArr.length(); i++) {

                    // getJSONObject throws on a non-object element, which fails the whole file. A
                    // malformed field inside an object only leaves that field unset, because
                    // LogEvent.fromJsonObject logs and continues.
                    final LogEvent log = LogEvent.fromJsonObject(logsArr.getJSONObject(i));

                    if (log != null) {

                        result.logs.add(log);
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
