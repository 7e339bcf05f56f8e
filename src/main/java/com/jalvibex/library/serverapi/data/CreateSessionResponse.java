/*
 * Models the session reply: an ok flag, an optional error, and a result holding an access token,
 * an anonymous flag, a config with allow_anonymous, and an isInvalid flag. Serialization and
 * parsing use matching keys, with config nested inside result and written only when it is set.
 * withIsInvalid sets the invalid flag on an existing response, creates the result when none was
 * parsed, and returns the same instance so calls can be chained.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class CreateSessionResponse implements JsonSerializable{

    private static final String sLogTag = CreateSessionResponse.class.getSimpleName();

    public static class Data {
        public String access_token;
        public boolean anonymous;

        public Config config;

        /**
         * Stored under the camelCase key isInvalid, unlike the snake_case keys around it, so
         * toJsonObject and fromJsonObject must keep that exact spelling.
         */
        public boolean isInvalid;
    }

    public static class Config {
        public boolean allow_anonymous;
    }

    public Data result;
    public boolean ok;
    public Error error;

    @Override
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();

        try {
            if (result != null) {
                JSONObject result_json = new JSONObject();
                result_json.putOpt("access_token", result.access_token);
                // Booleans inside result are written even when false, so any serialized result
                // carries the anonymous and isInvalid keys.
                result_json.put("anonymous", result.anonymous);

                if (result.config != null) {
                    JSONObject config_json = new JSONObject();
                    config_json.put("allow_anonymous", result.config.allow_anonymous);
                    result_json.put("config", config_json);
                }

                result_json.put("isInvalid", result.isInvalid);

                ret.put("result", result_json);
            }

            ret.put("ok", ok);

            if (error != null) {
                ret.put("error", error.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return ret;
    }

    /**
     * Null input or text that is not a JSON object gives null.
     */
    public static CreateSessionResponse fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            return CreateSessionResponse.fromJsonObject(new JSONObject(jsonString));
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
            return null;
        }
    }

    public static CreateSessionResponse fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CreateSessionResponse ret = new CreateSessionResponse();

            if (json.has("result")) {
                JSONObject result_json = json.getJSONObject("result");
                ret.result = new Data();
                if (result_json.has("access_token")) {
                    ret.result.access_token = result_json.getString("access_token");
                }
                if (result_json.has("anonymous")) {
                    ret.result.anonymous = result_json.getBoolean("anonymous");
                }
                if (result_json.has("config")) {
                    JSONObject config_json = result_json.getJSONObject("config");
                    // Config is created whenever the key exists, so allow_anonymous reads false
                    // both when the server sends false and when the config object is empty.
                    ret.result.config = new Config();
                    if (config_json.has("allow_anonymous")) {
                        ret.result.config.allow_anonymous = config_json.getBoolean("allow_anonymous");
                    }
                }
                if (result_json.has("isInvalid")) {
                    ret.result.isInvalid = result_json.getBoolean("isInvalid");
                }
            }

            if (json.has("error")) {
                ret.error = Error.fromJsonObject(json.getJSONObject("error"));
            }

            if (json.has("ok")) {
                ret.ok = json.getBoolean("ok");
            }

            return ret;

        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            return null;
        }
    }

    /**
     * Changes this instance rather than a copy; for example, a response parsed from {"ok":true}
     * has no result, so withIsInvalid(true) creates an empty Data whose access_token is null and
     * sets only isInvalid.
     */
    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        if (this.result == null) {
            this.result = new Data();
        }

        this.result.isInvalid = isInvalid;

        return this;
    }
}
