/*
 * Models the server's reply to issue creation: an ok flag, an optional error and an optional
 * result holding the issue id, recording id and endpoint strings. toJsonObject and fromJsonObject
 * mirror each other key for key, nesting the three result strings under result, and toString
 * prints the same fields for logging. Parse failures are logged and produce null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class CreateIssueResponse implements JsonSerializable {

    private static final String sLogTag = CreateIssueResponse.class.getSimpleName();

    /**
     * Result payload; each string stays null when the server omits its key.
     */
    public static class Data {
        public String issue_id;
        public String recording_id;
        public String endpoint;

        @Override
        public String toString() {
            return "Data{" +
                    "issue_id='" + issue_id + '\'' +
                    ", recording_id='" + recording_id + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    public Data result;
    public boolean ok;
    public Error error;

    @Override
    public String toString() {
        return "CreateIssueResponse{" +
                "result=" + result +
                ", ok=" + ok +
                ", error=" + error +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();

        try {
            if (result != null) {
                JSONObject result_json = new JSONObject();
                result_json.putOpt("issue_id", result.issue_id);
                result_json.putOpt("recording_id", result.recording_id);
                result_json.putOpt("endpoint", result.endpoint);

                // putOpt adds any non-null object, so a result whose three strings are all null
                // still serializes as an empty result object.
                ret.putOpt("result", result_json);
            }

            // ok is written even when false, so a serialized failure reply keeps ok:false next to
            // its error.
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
     * Null input or malformed text gives null.
     */
    public static CreateIssueResponse fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            return CreateIssueResponse.fromJsonObject(new JSONObject(jsonString));
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
            return null;
        }
    }

    public static CreateIssueResponse fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CreateIssueResponse ret = new CreateIssueResponse();

            if (json.has("result")) {
                JSONObject result_json = json.getJSONObject("result");
                // Data is created as soon as a result key exists, even if that key holds none of
                // the ids, so a non-null result does not mean any id is set.
                ret.result = new Data();
                if (result_json.has("issue_id")) {
                    ret.result.issue_id = result_json.getString("issue_id");
                }
                if (result_json.has("recording_id")) {
                    ret.result.recording_id = result_json.getString("recording_id");
                }
                if (result_json.has("endpoint")) {
                    ret.result.endpoint = result_json.getString("endpoint");
                }
            }

            if (json.has("error")) {
                // An error value that is not a JSON object makes getJSONObject throw, and the
                // whole response parse then returns null.
                ret.error = Error.fromJsonObject(json.getJSONObject("error"));
            }

            // A missing ok key leaves ok false.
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
