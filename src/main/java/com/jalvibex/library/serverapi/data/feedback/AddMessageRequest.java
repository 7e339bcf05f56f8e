/*
 * Request body for adding a feedback message: it pairs the InitialMessage being sent with the
 * sender's User and an Environment, and converts the three to and from one JSON object under the
 * keys "message", "user" and "environment". Serialising nests each part's own JSON and skips null
 * parts. Parsing rebuilds only the parts whose keys are present, so a missing key leaves that
 * field null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class AddMessageRequest implements JsonSerializable {

    private static final String sLogTag = AddMessageRequest.class.getSimpleName();

    public InitialMessage message;
    public User user;
    public Environment environment;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // Any exception is logged and the object built so far is returned, so a failure part way
        // through leaves only the keys written before it.
        try {
            if (message != null) {
                jsonObject.put("message", message.toJsonObject());
            }
            if (user != null) {
                JSONObject subJsonObject = user.toJsonObject();
                if (subJsonObject != null) {
                    jsonObject.put("user", subJsonObject);
                }
            }
            if (environment != null) {
                JSONObject subJsonObject = environment.toJsonObject();
                if (subJsonObject != null) {
                    jsonObject.put("environment", subJsonObject);
                }
            }
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static AddMessageRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // A key holding something other than a JSON object makes getJSONObject throw; the whole
        // request is then discarded and null is returned.
        try {
            AddMessageRequest result = new AddMessageRequest();

            if (jsonObject.has("message")) {
                result.message =
                        InitialMessage.fromJsonObject(jsonObject.getJSONObject("message"));
            }
            if (jsonObject.has("user")) {
                result.user = User.fromJsonObject(jsonObject.getJSONObject("user"));
            }
            if (jsonObject.has("environment")) {
                result.environment = Environment
                        .fromJsonObject(jsonObject.getJSONObject("environment"));
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
