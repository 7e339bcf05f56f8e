/*
 * Holds an optional format string for a log stream, set fluently through withFormat, and maps it
 * to and from a JSON object with a single "format" key that is omitted when null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class LogAttrs implements JsonSerializable {
    private static final String sLogTag = LogAttrs.class.getSimpleName();

    /**
     * Returns this so the call chains onto construction, e.g. new LogAttrs().withFormat(f).
     */
    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("format", format);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return jsonObject;
    }

    /**
     * Input without "format" still yields a LogAttrs with a null format; only null input or a
     * failed read returns null.
     */
    public static LogAttrs fromJsonObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            LogAttrs logAttrs = new LogAttrs();
            if (jsonObject.has("format")) {
                logAttrs.format = jsonObject.getString("format");
            }
            return logAttrs;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }

    public String format;
}
