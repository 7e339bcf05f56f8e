/*
 * Name and email of a message author, converted to and from a JSON object with "email" and "name"
 * keys. Null fields are left out when serialising and absent keys stay null when parsing; a null
 * input or any exception while reading gives null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class User implements JsonSerializable {

    private static final String sLogTag = User.class.getSimpleName();

    public String email;
    public String name;

    @Override
    public JSONObject toJsonObject() {
        // Only putOpt is used, so a null field adds no key and an all-null User serialises to an
        // empty object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("email", email);
            jsonObject.putOpt("name", name);
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObject;
    }

    public static User fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            User result = new User();
            if (jsonObject.has("email")) {
                result.email = jsonObject.getString("email");
            }
            if (jsonObject.has("name")) {
                result.name = jsonObject.getString("name");
            }

            return result;
        } catch (Exception ex) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }
}
