/*
 * Message as stored and returned by the server, from either sender type, with read status, author,
 * several timestamps and version-change details. It implements Message by returning _id, text,
 * type and received_on, and converts to and from JSON with one key per field. Enum fields travel
 * as their lowercase strings through MessageType.get and Status.get, times as TimeUtils strings
 * with 0 left out, and nested objects through User and Environment. Parsing a null object returns
 * null, and any exception is logged with a null result.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.TimeUtils;

import org.json.JSONObject;

public class ReceivedMessage implements JsonSerializable, Message {

    private static final String sLogTag = ReceivedMessage.class.getSimpleName();

    public static final JsonCreator<ReceivedMessage> FROM_JSON_CREATOR =
            new JsonCreator<ReceivedMessage>() {
                @Override
                public ReceivedMessage create(JSONObject jsonObject) {
                    return ReceivedMessage.fromJsonObject(jsonObject);
                }
            };

    public String _id;
    public String text;
    public MessageType type;
    public Status status;
    public User created_by;
    /**
     * Times are 0 when unset; toJsonObject leaves such times out and fromJsonObject leaves them 0
     * when the key is missing.
     */
    public long created_on;
    public long updated_on;
    public long received_on;
    public Environment environment;
    /**
     * Primitive, so it is always serialised and defaults to false when missing, while
     * isVersionChanged is boxed and left out when null.
     */
    public boolean isSynthetic;
    public Boolean isVersionChanged;
    public String versionChangedFrom;

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    /**
     * The Message timestamp here is the received time, whereas InitialMessage reports its creation
     * time.
     */
    @Override
    public long getTimestamp() {
        return received_on;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("_id", _id);
            jsonObject.putOpt("text", text);
            if (type != null) {
                jsonObject.put("type", type.toString());
            }
            if (status != null) {
                jsonObject.putOpt("status", status.toString());
            }
            if (created_by != null) {
                JSONObject subJsonObject = created_by.toJsonObject();
                if (subJsonObject != null) {
                    jsonObject.putOpt("created_by", subJsonObject);
                }
            }
            if (created_on != 0) {
                jsonObject.put("created_on", TimeUtils.formatUtc(created_on));
            }
            if (updated_on != 0) {
                jsonObject.put("updated_on", TimeUtils.formatUtc(updated_on));
            }
            if (received_on != 0) {
                jsonObject.put("received_on", TimeUtils.formatUtc(received_on));
            }
            if (environment != null) {
                JSONObject subJsonObject = environment.toJsonObject();
                if (subJsonObject != null) {
                    jsonObject.put("environment", subJsonObject);
                }
            }

            jsonObject.put("isSynthetic", isSynthetic);
            // putOpt drops both keys when null, so an unknown version change is absent rather than
            // written as null.
            jsonObject.putOpt("isVersionChanged", isVersionChanged);
            jsonObject.putOpt("versionChangedFrom", versionChangedFrom);
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static ReceivedMessage fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            ReceivedMessage result = new ReceivedMessage();
            if (jsonObject.has("_id")) {
                result._id = jsonObject.getString("_id");
            }
            if (jsonObject.has("text")) {
                result.text = jsonObject.getString("text");
            }
            if (jsonObject.has("type")) {
                // An unrecognised type string does not fail the parse; get returns null and type
                // stays null, e.g. "admin" gives null.
                result.type = MessageType.get(jsonObject.getString("type"));
            }
            if (jsonObject.has("status")) {
                result.status = Status.get(jsonObject.getString("status"));
            }
            if (jsonObject.has("created_by")) {
                // User.fromJsonObject returns null instead of throwing on its own errors, so a bad
                // author leaves created_by null while the rest still parses; a non-object value
                // still throws from getJSONObject.
                result.created_by = User.fromJsonObject(jsonObject.getJSONObject("created_by"));
            }
            if (jsonObject.has("created_on")) {
                result.created_on = TimeUtils.parseUtc(jsonObject.getString("created_on"));
            }
            if (jsonObject.has("updated_on")) {
                result.updated_on = TimeUtils.parseUtc(jsonObject.getString("updated_on"));
            }
            if (jsonObject.has("received_on")) {
                result.received_on = TimeUtils.parseUtc(jsonObject.getString("received_on"));
            }
            if (jsonObject.has("environment")) {
                // Read as a plain value and checked, so a JSON null or other non-object under
                // "environment" is ignored instead of throwing as getJSONObject would.
                Object value = jsonObject.get("environment");
                if (value instanceof JSONObject) {
                    result.environment = Environment
                            .fromJsonObject((JSONObject) value);
                }
            }

            if (jsonObject.has("isSynthetic")) {
                result.isSynthetic = jsonObject.getBoolean("isSynthetic");
            }
            if (jsonObject.has("isVersionChanged")) {
                result.isVersionChanged = jsonObject.getBoolean("isVersionChanged");
            }
            if (jsonObject.has("versionChangedFrom")) {
                result.versionChangedFrom = jsonObject.getString("versionChangedFrom");
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }

    /**
     * Read state of a message, carried in JSON as "read" or "unread".
     */
    public enum Status {
        Read("read"),
        Unread("unread");

        private String mStrValue;

        private Status(String strValue) {
            mStrValue = strValue;
        }

        @Override
        public String toString() {
            return mStrValue;
        }

        /**
         * Same lookup as MessageType.get: "read" gives Read, "unread" gives Unread, any other
         * string gives null.
         */
        public static Status get(String strValue) {
            for (Status item : Status.values()) {
                if (ObjectUtils.equals(item.toString(), strValue)) {
                    return item;
                }
            }

            return null;
        }
    }
}
