/*
 * Models a reply that carries only an ok flag and an optional error, with matching toJsonObject
 * and fromJsonObject conversions. A static JsonCreator wraps the parser as an object, so generic
 * code can build this type from a JSONObject without naming the class.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class EmptyResponse implements JsonSerializable {

    /**
     * Delegates straight to fromJsonObject, so it returns null for a null object or one that fails
     * to parse, just as that method does.
     */
    public static final JsonCreator<EmptyResponse> FROM_JSON_CREATOR = new JsonCreator<EmptyResponse>() {
        @Override
        public EmptyResponse create(JSONObject json) {
            return EmptyResponse.fromJsonObject(json);
        }
    };

    private static final String sLogTag = EmptyResponse.class.getSimpleName();

    public boolean ok;
    public Error error;

    @Override
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("ok", ok);

            if (error != null) {
                // The error is nested through its own toJsonObject and only when it is set; ok is
                // written even when false.
                ret.put("error", error.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return ret;
    }

    public static EmptyResponse fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            EmptyResponse ret = new EmptyResponse();

            if (json.has("error")) {
                ret.error = Error.fromJsonObject(json.getJSONObject("error"));
            }

            // A body such as {} parses to ok false with no error, since each field keeps its
            // default when its key is missing.
            if (json.has("ok")) {
                ret.ok = json.getBoolean("ok");
            }

            return ret;

        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            return null;
        }
    }
}
