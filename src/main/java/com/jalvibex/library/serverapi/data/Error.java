/*
 * Carries a message and a numeric code and converts them to and from a flat JSON object; a null
 * message is left out of the JSON, and a missing code reads back as 0.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

/**
 * Inside this package the simple name Error refers to this class and shadows java.lang.Error, so
 * code here that needs the JVM error type must write the fully qualified name.
 */
public class Error implements JsonSerializable {
    private static final String sLogTag = Error.class.getSimpleName();

    public String message;
    public int code;

    @Override
    public String toString() {
        return "Error{" +
                "message='" + message + '\'' +
                ", code=" + code +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("message", message);
            jsonObject.put("code", code);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return jsonObject;
    }

    public static Error fromJsonObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            Error error = new Error();
            if (jsonObject.has("message")) {
                error.message = jsonObject.getString("message");
            }
            if (jsonObject.has("code")) {
                error.code = jsonObject.getInt("code");
            }
            return error;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }
}
