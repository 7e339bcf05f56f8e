/*
 * Server reply to a message-list request, converted to and from JSON shaped as {"result": {"meta",
 * "messages", "greeting"}, "ok", "error"}. The nested Data and Meta classes only hold the result
 * body; all mapping lives in toJsonObject and fromJsonObject here. The message list goes through
 * JsonUtils with ReceivedMessage.FROM_JSON_CREATOR, and meta times pass through TimeUtils as
 * strings. Absent keys leave fields at null, 0 or false, and any exception while parsing is logged
 * and yields null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessagesResponse implements JsonSerializable {

    private static final String sLogTag = GetMessagesResponse.class.getSimpleName();

    public static final JsonCreator<GetMessagesResponse> FROM_JSON_CREATOR =
            new JsonCreator<GetMessagesResponse>() {
                @Override
                public GetMessagesResponse create(JSONObject jsonObject) {
                    return GetMessagesResponse.fromJsonObject(jsonObject);
                }
            };

    public Data result;
    public boolean ok;
    public com.jalvibex.library.serverapi.data.Error error;

    /**
     * Body of "result"; any of its fields may be null when its key was absent.
     */
    public static class Data {
        public Meta meta;
        public ArrayList<ReceivedMessage> messages;
        public String greeting;
    }

    /**
     * Window and size of the returned list; since and till use 0 for unset and limit uses null,
     * and unset values are left out of the JSON.
     */
    public static class Meta {
        public long since;
        public long till;
        public Integer limit;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result != null) {
                JSONObject dataJsonObject = new JSONObject();

                // A non-null meta is always written, even as an empty object when since and till
                // are 0 and limit is null.
                if (result.meta != null) {
                    JSONObject subJsonObject = new JSONObject();

                    if (result.meta.since != 0) {
                        subJsonObject.put("since", TimeUtils.formatUtc(result.meta.since));
                    }
                    if (result.meta.till != 0) {
                        subJsonObject.put("till", TimeUtils.formatUtc(result.meta.till));
                    }
                    if (result.meta.limit != null) {
                        subJsonObject.put("limit", result.meta.limit);
                    }

                    dataJsonObject.put("meta", subJsonObject);
                }
                if (result.messages != null) {
                    JSONArray jsonArray = JsonUtils.toJsonArray(result.messages);
                    // The array is attached only when JsonUtils returns one.
                    if (jsonArray != null) {
                        dataJsonObject.put("messages", jsonArray);
                    }
                }

                // putOpt skips a null greeting rather than writing a JSON null.
                dataJsonObject.putOpt("greeting", result.greeting);

                // Written whenever result is non-null, so an empty Data still serialises as
                // "result": {}.
                jsonObject.putOpt("result", dataJsonObject);

            }
            jsonObject.put("ok", this.ok);

            if (error != null) {
                jsonObject.put("error", error.toJsonObject());
            }
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static GetMessagesResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            GetMessagesResponse result = new GetMessagesResponse();

            if (jsonObject.has("result")) {
                JSONObject resultJsonObject = jsonObject.getJSONObject("result");

                // A present "result" always yields a Data object, even when none of its inner keys
                // exist.
                result.result = new Data();

                if (resultJsonObject.has("meta")) {
                    JSONObject subJsonObject = resultJsonObject.getJSONObject("meta");
                    result.result.meta = new Meta();

                    if (subJsonObject.has("since")) {
                        result.result.meta.since = TimeUtils
                                .parseUtc(subJsonObject.getString("since"));
                    }
                    if (subJsonObject.has("till")) {
                        result.result.meta.till = TimeUtils
                                .parseUtc(subJsonObject.getString("till"));
                    }
                    if (subJsonObject.has("limit")) {
                        // getInt throws for a non-numeric limit, which fails the whole parse and
                        // returns null.
                        result.result.meta.limit = subJsonObject.getInt("limit");
                    }
                }
                if (resultJsonObject.has("messages")) {
                    JSONArray jsonArray = resultJsonObject.getJSONArray("messages");
                    // JsonUtils is given ReceivedMessage.FROM_JSON_CREATOR, which maps an element
                    // object through ReceivedMessage.fromJsonObject.
                    result.result.messages = JsonUtils.fromJsonArray(jsonArray,
                            ReceivedMessage.FROM_JSON_CREATOR);
                }

                if (resultJsonObject.has("greeting")) {
                    result.result.greeting = resultJsonObject.getString("greeting");
                }
            }

            if (jsonObject.has("error")) {
                result.error = com.jalvibex.library.serverapi.data.Error
                        .fromJsonObject(jsonObject.getJSONObject("error"));
            }
            // A missing "ok" leaves the flag false.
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
