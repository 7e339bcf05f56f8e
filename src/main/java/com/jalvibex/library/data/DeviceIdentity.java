/*
 * Holds three device identifier strings, converts them to and from JSON, and gives value equality
 * over all three so instances with the same model, serial and id compare equal and hash alike.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class DeviceIdentity implements JsonSerializable {
    private static final String sLogTag = DeviceIdentity.class.getSimpleName();

    public String DeviceModel;
    public String DeviceSerial;
    public String AndroidId;

    /**
     * Null fields are skipped by putOpt, so the JSON contains only identifiers that are set; a
     * failure is logged and the partly filled object returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("DeviceModel", DeviceModel);
            object.putOpt("DeviceSerial", DeviceSerial);
            object.putOpt("AndroidId", AndroidId);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return object;
    }

    /**
     * Returns null for null input, or for text that does not parse as a JSON object, in which case
     * the text is logged; absent keys leave their field null.
     */
    public static DeviceIdentity fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonString);
            DeviceIdentity identity = new DeviceIdentity();
            if (object.has("DeviceModel")) {
                identity.DeviceModel = object.getString("DeviceModel");
            }
            if (object.has("DeviceSerial")) {
                identity.DeviceSerial = object.getString("DeviceSerial");
            }
            if (object.has("AndroidId")) {
                identity.AndroidId = object.getString("AndroidId");
            }
            return identity;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }
        return null;
    }

    /**
     * Compares all three fields null-safely: two nulls are equal, while null against a value is
     * not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceIdentity)) return false;

        DeviceIdentity that = (DeviceIdentity) o;

        if (DeviceModel != null ? !DeviceModel.equals(that.DeviceModel) : that.DeviceModel != null)
            return false;
        if (DeviceSerial != null ? !DeviceSerial.equals(that.DeviceSerial) : that.DeviceSerial != null)
            return false;
        return AndroidId != null ? AndroidId.equals(that.AndroidId) : that.AndroidId == null;

    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination with 0 for null, consistent with equals; all three
        // null gives 0.
        int result = DeviceModel != null ? DeviceModel.hashCode() : 0;
        result = 31 * result + (DeviceSerial != null ? DeviceSerial.hashCode() : 0);
        result = 31 * result + (AndroidId != null ? AndroidId.hashCode() : 0);
        return result;
    }
}
