/*
 * Outgoing message written by the user before the server has assigned it an id. As a Message it
 * reports local_id as its id, created_on as its timestamp and always MessageType.User as its type.
 * It converts to and from JSON with "text", "created_on" and "local_id"; null strings are skipped
 * through putOpt and the time travels as a TimeUtils string. Parsing returns null for a null
 * object or on any exception.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.TimeUtils;

import org.json.JSONObject;

public class InitialMessage implements JsonSerializable, Message {

    private static final String sLogTag = InitialMessage.class.getSimpleName();

    public static final JsonCreator<InitialMessage> FROM_JSON_CREATOR =
            new JsonCreator<InitialMessage>() {
                @Override
                public InitialMessage create(JSONObject jsonObject) {
                    return InitialMessage.fromJsonObject(jsonObject);
                }
            };

    public String text;
    /**
     * Milliseconds handled by TimeUtils; 0 means unset and is left out of the JSON.
     */
    public long created_on;
    /**
     * Client-side identifier, returned by getId in place of a server id.
     */
    public String local_id;

    @Override
    public String getId() {
        return local_id;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Fixed rather than stored, so a parsed or built InitialMessage is always reported as sent by
     * the user.
     */
    @Override
    public MessageType getType() {
        return MessageType.User;
    }

    @Override
    public long getTimestamp() {
        return created_on;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // An exception is logged and the partly filled object is returned rather than the
        // exception being passed on.
        try {
            jsonObject.putOpt("text", text);
            if (created_on != 0) {
                jsonObject.put("created_on", TimeUtils.formatUtc(created_on));
            }
            jsonObject.putOpt("local_id", local_id);
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static InitialMessage fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            InitialMessage result = new InitialMessage();
            if (jsonObject.has("text")) {
                result.text = jsonObject.getString("text");
            }
            if (jsonObject.has("created_on")) {
                result.created_on = TimeUtils.parseUtc(jsonObject.getString("created_on"));
            }
            if (jsonObject.has("local_id")) {
                result.local_id = jsonObject.getString("local_id");
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
