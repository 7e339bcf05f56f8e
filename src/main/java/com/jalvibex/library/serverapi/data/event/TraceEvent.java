/*
 * A trace sample carrying an arbitrary value and an optional listener string, built on Event,
 * whose fields are written and read first. On output, a value that is JSON object text is nested
 * as a real object. On input, whatever JSON type is found is stored as is.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceEvent extends Event implements Serializable {

    private static final String sLogTag = TraceEvent.class.getSimpleName();

    public String valueForListener;
    /**
     * After a round trip, a value written as the string "{\"a\":1}" comes back as a JSONObject,
     * not a String, because get returns the parsed type.
     */
    public Object value;

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    public TraceEvent() {

    }

    public TraceEvent(long start) {
        super(start);
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            JSONObject valueJson = getValueJsonObject();
            // Falls back to the raw value when it is not object text or fails to parse; putOpt
            // leaves the key out when the value is null.
            result.putOpt("value", valueJson == null ? value : valueJson);
            result.putOpt("valueForListener", valueForListener);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    public static TraceEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            TraceEvent result = new TraceEvent();

            Event.fillFromJson(jsonObject, result);

            if (jsonObject.has("value")) {
                result.value = jsonObject.get("value");
            }

            if (jsonObject.has("valueForListener")) {
                result.valueForListener = jsonObject.getString("valueForListener");
            }

            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Shows only value ahead of the base class text; valueForListener is not included.
        return "TraceEvent{" +
                "value=" + value +
                "} " + super.toString();
    }

    private JSONObject getValueJsonObject() {
        JSONObject valueJson = null;
        if (this.value instanceof String) {
            String valueString = (String)this.value;
            // Only braces count: "[1,2]" stays a string, while "{oops}" fails to parse, is logged
            // and is written as the string.
            if (valueString.startsWith("{") && valueString.endsWith("}")) {
                try {
                    valueJson = new JSONObject(valueString);
                } catch (JSONException e) {
                    JalvibexLogger.logError(sLogTag, "Failed to parse TraceEvent value: " + value, e);
                }
            }
        }
        return valueJson;
    }

}
