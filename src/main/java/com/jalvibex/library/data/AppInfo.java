/*
 * Holds an app id and an email kept as raw bytes, and turns them into JSON and back. The chained
 * setters return the same instance, so a caller can build one in a single expression before
 * calling toJsonObject. fromJsonString reverses toJsonObject, writing the email as an array of
 * numbers.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo implements JsonSerializable {
    public String AppId;
    /**
     * Stored as raw bytes; it is not converted to or from a string anywhere here.
     */
    public byte [] Email;
    

    private static final String sLogTag = AppInfo.class.getSimpleName();
    
    public AppInfo withAppId(String appId) {
        this.AppId = appId;
        return this;
    }

    public AppInfo withEmail(byte[] email) {
        this.Email = email;
        return this;
    }
    
    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves the key out when AppId is null, so parsing later finds no "AppId" and
            // the field stays null.
            json.putOpt("AppId", this.AppId);

            if (this.Email != null) {
                JSONArray emailJson = new JSONArray();
                for (int i = 0; i < this.Email.length; i++) {
                    // Each byte goes in as a signed number from -128 to 127, so a 0xC8 byte is
                    // written as -56.
                    emailJson.put(Email[i]);
                }

                json.put("Email", emailJson);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return json;
    }

    public static AppInfo fromJsonString(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            AppInfo instance = new AppInfo();
            // Absent keys leave fields null rather than failing.
            if (json.has("AppId")) {
                instance.AppId = json.getString("AppId");
            }

            if (json.has("Email")) {
                JSONArray emailJson = (JSONArray)json.get("Email");
                instance.Email = new byte[emailJson.length()];
                for (int i = 0; i < emailJson.length(); i++) {
                    // The int is cast back to byte, so -56 returns to 0xC8, and an out-of-range
                    // 200 would also become -56.
                    instance.Email[i] = (byte)emailJson.getInt(i);
                }
            }

            return instance;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
        }
        return null;
    }
}
