/*
 * Holds a versioned array of traces and converts it to and from JSON shaped as {"version": n,
 * "traces": [...]}, passing each trace to Trace. Unlike the event files, it keeps an array sized
 * to the JSON input, so each slot lines up with its input position.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TraceFile implements JsonSerializable {

    private static final String sLogTag = TraceFile.class.getSimpleName();

    public int version;
    /**
     * Sized from the JSON array, so index c holds the trace parsed from the c-th input element.
     */
    public Trace[] traces;

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("version", version);
            if (traces != null) {
                JSONArray array = new JSONArray();

                for (Trace trace : traces) {
                    // A trace that failed to parse left a null slot; it is left out.
                    if (trace != null) {
                        array.put(trace.toJsonObject());
                    }
                }

                // Because null slots are skipped, the written array can be shorter than this
                // field.
                result.put("traces", array);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static TraceFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            TraceFile result = new TraceFile();

            if (jsonObject.has("version")) {
                result.version = jsonObject.getInt("version");
            }

            if (jsonObject.has("traces")) {
                // A "traces" value that is not an array fails the cast, and the whole file then
                // parses to null.
                JSONArray array = (JSONArray)jsonObject.get("traces");
                result.traces = new Trace[array.length()];

                for (int c = 0; c < array.length(); c++) {
                    Trace trace = Trace.fromJsonObject(array.getJSONObject(c));
                    // When Trace returns null, the slot keeps its default null rather than being
                    // removed.
                    if (trace != null) {
                        result.traces[c] = trace;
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
