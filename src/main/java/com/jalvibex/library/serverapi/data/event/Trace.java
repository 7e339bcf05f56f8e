/*
 * A named, typed series of trace events that round-trips through JSON as {"name", "type",
 * "events": [...]}. The with methods set a field and return the same instance, so calls can be
 * chained. toJsonObject and fromJsonObject pass each entry to TraceEvent.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trace implements JsonSerializable, Serializable {

    private static final String sLogTag = Trace.class.getSimpleName();

    /**
     * Wire names for the kind of value a trace carries; the type field stores the string form, so
     * Type.Bool.toString() gives "bool".
     */
    public enum Type {
        String("string"),
        Number("number"),
        Bool("bool");

        private String mStringValue;

        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public String name;
    public String type;

    /**
     * Null and empty differ on output: null omits the "events" key, and an empty list writes [].
     */
    public List<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // putOpt skips a null name or type, so those keys appear only when set.
            result.putOpt("name", name);
            result.putOpt("type", type);

            if (events != null) {
                JSONArray array = new JSONArray();

                for (TraceEvent event : events) {
                    array.put(event.toJsonObject());
                }

                result.put("events", array);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    public static Trace fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            Trace result = new Trace();

            if (jsonObject.has("name")) {
                result.name = jsonObject.getString("name");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            if (jsonObject.has("events")) {
                // A non-array value or a non-object element throws, and the whole trace is then
                // null, which in TraceFile leaves a null slot.
                JSONArray array = (JSONArray) jsonObject.get("events");
                result.events = new ArrayList<>(array.length());

                for (int c = 0; c < array.length(); c++) {
                    TraceEvent event = TraceEvent.fromJsonObject(array.getJSONObject(c));
                    // Events that TraceEvent cannot parse come back null and are left out.
                    if (event != null) {
                        result.events.add(event);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }
}
