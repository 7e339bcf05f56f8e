/*
 * Holds the optional headers, body, no-body reason and error attached to a network event, and
 * converts them to and from JSON. The no-body reason is kept as its wire string, filled from a
 * BodyInfo by setBodyInfo. toJsonObject and fromJsonObject use the same four keys: headers, body,
 * no_body_reason and error.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkEventGeneralCustom implements JsonSerializable, Serializable {

    private static final String sLogTag = NetworkEventGeneralCustom.class.getSimpleName();

    public Map<String, Object> headers;
    public String body;
    public String no_body_reason;
    /**
     * Typed Object because a parsed JSON error can be any JSON value, not only a string.
     */
    private Object error;


    public NetworkEventGeneralCustom() {
    }

    /**
     * Copies headers into a new map, so adding or removing keys on the copy leaves the source
     * unchanged; header values and the error object stay shared. A null source yields an empty
     * instance.
     */
    public NetworkEventGeneralCustom(NetworkEventGeneralCustom another) {
        if (another == null) return;
        headers = another.headers == null ? null : new HashMap<String, Object>(another.headers);
        body = another.body;
        no_body_reason = another.no_body_reason;
        error = another.error;
    }

    public NetworkEventGeneralCustom(Map<String, ?> headers) {
        if (headers != null) {
            this.headers = new HashMap<String, Object>(headers);
        }
    }

    public void setBodyInfo(final BodyInfo bodyInfo) {
        // bodyInfo must not be null. A None reason has a null value, so no_body_reason becomes
        // null.
        body = bodyInfo.Body;
        no_body_reason = bodyInfo.noBodyReason == null ? null : bodyInfo.noBodyReason.getValue();
    }

    public Object getError() {
        return error;
    }

    public void setError(final Object error) {
        // Keep the existing error if the same string is set again.
        if (error != null && this.error != null
                && error instanceof String
                && this.error.toString().equals(error)) {
            return;
        }

        this.error = error;
    }

    // JsonSerializable

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (headers != null) {
                json.put("headers", JsonUtils.toJsonObject(headers));
            }
            // putOpt skips null values, so unset fields are left out of the JSON instead of being
            // written as null.
            json.putOpt("body", body);
            json.putOpt("no_body_reason", no_body_reason);
            json.putOpt("error", error);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return json;
    }

    public static NetworkEventGeneralCustom fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            NetworkEventGeneralCustom generalCustom = new NetworkEventGeneralCustom();

            if (jsonObject.has("headers")) {
                JSONObject jsonHeaders = jsonObject.getJSONObject("headers");
                generalCustom.headers = JsonUtils.toMap(jsonHeaders);
            }

            if (jsonObject.has("body")) {
                generalCustom.body = jsonObject.getString("body");
            }

            if (jsonObject.has("no_body_reason")) {
                generalCustom.no_body_reason = jsonObject.getString("no_body_reason");
            }

            if (jsonObject.has("error")) {
                generalCustom.error = jsonObject.get("error");
            }

            return generalCustom;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }
}
