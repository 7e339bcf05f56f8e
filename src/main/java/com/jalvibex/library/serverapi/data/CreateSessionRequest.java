/*
 * Carries the app token, the access token and the environment for a session request, and maps them
 * to and from a JSONObject with matching keys, leaving null values out on output. Unlike the issue
 * request, it has no string parser, so callers must pass an already parsed JSONObject.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class CreateSessionRequest implements JsonSerializable{

    private static final String sLogTag = CreateSessionRequest.class.getSimpleName();

    public String app_token;
    public String access_token;
    public Environment environment;

    @Override
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();

        try {
            ret.putOpt("app_token", app_token);
            ret.putOpt("access_token", access_token);
            // The environment is serialized by its own toJsonObject and only when it is present,
            // so a null environment leaves the key out.
            if (environment != null) {
                ret.put("environment", environment.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return ret;
    }

    public static CreateSessionRequest fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CreateSessionRequest ret = new CreateSessionRequest();

            if (json.has("app_token")) {
                ret.app_token = json.getString("app_token");
            }

            if (json.has("access_token")) {
                ret.access_token = json.getString("access_token");
            }

            if (json.has("environment")) {
                ret.environment = Environment.fromJsonObject(json.getJSONObject("environment"));
            }

            return ret;

        } catch (Exception ex) {
            // An environment value that is present but is not an object makes getJSONObject throw,
            // so the whole request parses to null.
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            return null;
        }
    }
}
