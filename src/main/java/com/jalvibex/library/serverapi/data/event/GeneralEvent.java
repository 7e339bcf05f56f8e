/*
 * A named event with an optional map of parameters. It is built fluently through withName and
 * withParams, or restored with fromJsonObject. Serialisation chains to Event for the timestamp,
 * then adds "name" and, when present, "params" converted through JsonUtils. Equality and hashing
 * cover the timestamp, name and params together.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashMap;

import org.json.JSONObject;

public class GeneralEvent extends Event {

    private static final String sLogTag = GeneralEvent.class.getSimpleName();

    @SuppressWarnings("unused")
    public HashMap<String, Object> params;
    public String name;

    @SuppressWarnings("unused")
    public GeneralEvent() {
        super();
    }

    @SuppressWarnings("WeakerAccess")
    public GeneralEvent(long timeStamp) {

        super(timeStamp);
    }

    @SuppressWarnings("unused")
    public GeneralEvent withName(String name) {

        // Returns this so calls can be chained, for example new
        // GeneralEvent().withName(n).withParams(p).
        this.name = name;

        return this;
    }

    @SuppressWarnings("unused")
    public GeneralEvent withParams(HashMap<String, Object> params) {

        this.params = params;

        return this;
    }

    @Override
    public void fillJsonObject(JSONObject json) {

        super.fillJsonObject(json);

        try {

            json.putOpt("name", name);

            // A null params map leaves the "params" key out entirely, just as putOpt does for a
            // null name.
            if (params != null) {

                json.put("params", JsonUtils.toJsonObject(params));
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    @SuppressWarnings("unused")
    public static GeneralEvent fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        try {

            // The no-argument constructor stamps the current time, which fillFromJson then
            // replaces when the JSON carries a "timestamp".
            final GeneralEvent result = new GeneralEvent();

            fillFromJson(json, result);

            if (json.has("name")) {

                result.name = json.getString("name");
            }

            if (json.has("params")) {

                // A "params" value that is not a JSON object makes getJSONObject throw, so the
                // whole event parses to null.
                result.params = JsonUtils.toMap(json.getJSONObject("params"));
            }

            return result;

        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);

            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeneralEvent)) return false;
        // The base check compares timestamps, so events with equal name and params still differ
        // when their timestamps differ.
        if (!super.equals(o)) return false;

        GeneralEvent that = (GeneralEvent) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return params != null ? params.equals(that.params) : that.params == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the usual 31-multiplier combination, with null fields contributing 0 so that
        // hashCode stays consistent with equals.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
