/*
 * Request body that marks messages as read, by a list of message ids, by a starting time, or both.
 * Serialising writes "ids" as a JSON array and "since" as a TimeUtils string, each only when set.
 * Parsing rebuilds the list element by element and leaves absent keys null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkMessageAsReadRequest implements JsonSerializable {

    private static final String sLogTag = MarkMessageAsReadRequest.class.getSimpleName();

    public List<String> ids;
    /**
     * Boxed so null can mean no time bound, distinct from any time value.
     */
    public Long since;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (ids != null) {
                jsonObject.putOpt("ids", new JSONArray(ids));
            }
            if (since != null) {
                jsonObject.put("since", TimeUtils.formatUtc(since));
            }
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static MarkMessageAsReadRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            MarkMessageAsReadRequest result = new MarkMessageAsReadRequest();
            if (jsonObject.has("ids")) {
                JSONArray jsonArray = jsonObject.getJSONArray("ids");
                // Sized to the array length; an empty array gives an empty list, not null.
                result.ids = new ArrayList<String>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A failure on any element discards the whole request and null is returned.
                    result.ids.add(jsonArray.getString(i));
                }
            }
            if (jsonObject.has("since")) {
                result.since = TimeUtils.parseUtc(jsonObject.getString("since"));
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
