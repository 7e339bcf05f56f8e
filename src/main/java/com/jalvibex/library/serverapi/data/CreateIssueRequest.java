/*
 * Holds the fields of an issue-creation request and converts them to and from org.json objects,
 * using keys spelled exactly like the field names. On output, null strings, a null environment and
 * a null signature list are left out, while severity, has_jalvibex_error and bundle_size are
 * written with whatever value they hold. Parsing sets only the keys that are present. Any type
 * mismatch is logged and returns null instead of throwing.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateIssueRequest implements JsonSerializable {

    private static final String sLogTag = CreateIssueRequest.class.getSimpleName();

    public String app_token;
    public String access_token;
    public String type;
    public Environment environment;

    public int severity;
    public String summary;
    public String description;
    public String created_on;

    public String email;

    public boolean has_jalvibex_error;

    public ArrayList<String> signatures;

    public long bundle_size;

    @Override
    public JSONObject toJsonObject() {
        // Failures inside the try are only logged, so a caller can receive a partly filled object
        // that holds just the keys put before the exception.
        JSONObject ret = new JSONObject();

        try {
            // putOpt skips the key when the value is null, so an unset string is left out of the
            // JSON rather than sent as a JSON null.
            ret.putOpt("app_token", app_token);
            ret.putOpt("access_token", access_token);
            ret.putOpt("type", type);
            if (environment != null) {
                ret.put("environment", environment.toJsonObject());
            }

            // Primitive fields have no null state and are written unconditionally, so an unset
            // severity or bundle_size goes out as 0.
            ret.put("severity", severity);
            ret.putOpt("summary", summary);
            ret.putOpt("description", description);
            ret.putOpt("created_on", created_on);

            ret.putOpt("email", email);

            if (signatures != null) {
                // The list is copied into a JSONArray in order; an empty list still produces an
                // empty array, and only a null list drops the key.
                ret.put("signatures", new JSONArray(signatures));
            }

            ret.put("has_jalvibex_error", has_jalvibex_error);

            ret.put("bundle_size", bundle_size);

        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return ret;
    }

    /**
     * Returns null both for a null input and for text that is not a JSON object, so callers cannot
     * tell the two cases apart.
     */
    public static CreateIssueRequest fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            return CreateIssueRequest.fromJsonObject(new JSONObject(jsonString));
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
            return null;
        }
    }

    public static CreateIssueRequest fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            // Fields start at Java defaults, so a missing key leaves null, 0 or false, the same
            // state toJsonObject treats as absent or zero.
            CreateIssueRequest ret = new CreateIssueRequest();

            if (json.has("app_token")) {
                ret.app_token = json.getString("app_token");
            }

            if (json.has("access_token")) {
                ret.access_token = json.getString("access_token");
            }

            if (json.has("type")) {
                ret.type = json.getString("type");
            }

            if (json.has("environment")) {
                ret.environment = Environment.fromJsonObject(json.getJSONObject("environment"));
            }

            if (json.has("severity")) {
                ret.severity = json.getInt("severity");
            }

            if (json.has("summary")) {
                ret.summary = json.getString("summary");
            }

            if (json.has("description")) {
                ret.description = json.getString("description");
            }

            if (json.has("created_on")) {
                ret.created_on = json.getString("created_on");
            }

            if (json.has("email")) {
                ret.email = json.getString("email");
            }

            if (json.has("signatures")) {
                JSONArray array = json.getJSONArray("signatures");

                // Sized to the array length; an element that getString cannot read aborts the
                // whole parse through the catch below.
                ret.signatures = new ArrayList<>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    ret.signatures.add(array.getString(i));
                }
            }

            if (json.has("has_jalvibex_error")) {
                ret.has_jalvibex_error = json.getBoolean("has_jalvibex_error");
            }

            if (json.has("bundle_size")) {
                ret.bundle_size = json.getLong("bundle_size");
            }

            return ret;

        } catch (Exception ex) {
            // Any exception discards the partly built object and yields null; for example
            // "severity":"high" makes getInt throw and the whole request is lost.
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            return null;
        }
    }
}
