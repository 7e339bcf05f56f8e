/*
 * Server reply to an add-message request: the stored ReceivedMessage under "result", a success
 * flag "ok" and an optional error, converted to and from one JSON object. FROM_JSON_CREATOR wraps
 * fromJsonObject as a JsonCreator. Parsing a null object returns null, and any exception while
 * reading is logged and also gives null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class AddMessageResponse implements JsonSerializable {

    private static final String sLogTag = AddMessageResponse.class.getSimpleName();

    public static final JsonCreator<AddMessageResponse> FROM_JSON_CREATOR =
            new JsonCreator<AddMessageResponse>() {
                @Override
                public AddMessageResponse create(JSONObject jsonObject) {
                    return AddMessageResponse.fromJsonObject(jsonObject);
                }
            };

    public ReceivedMessage result;
    public boolean ok;
    public com.jalvibex.library.serverapi.data.Error error;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result != null) {
                JSONObject subJsonObject = result.toJsonObject();
                if (subJsonObject != null) {
                    jsonObject.putOpt("result", subJsonObject);
                }

            }
            // The flag is written even when false, unlike the optional result and error, so every
            // serialised reply carries "ok".
            jsonObject.put("ok", this.ok);

            if (error != null) {
                jsonObject.put("error", error.toJsonObject());
            }
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    /**
     * Keys are read in the order result, error, ok; a failure in any of them discards the whole
     * reply.
     */
    public static AddMessageResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            AddMessageResponse result = new AddMessageResponse();
            if (jsonObject.has("result")) {
                result.result = ReceivedMessage
                        .fromJsonObject(jsonObject.getJSONObject("result"));
            }
            if (jsonObject.has("error")) {
                result.error = com.jalvibex.library.serverapi.data.Error
                        .fromJsonObject(jsonObject.getJSONObject("error"));
            }
            // With no "ok" key the flag keeps its default false, so a reply missing the key reads
            // as a failure.
            if (jsonObject.has("ok")) {
                result.ok = jsonObject.getBoolean("ok");
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
