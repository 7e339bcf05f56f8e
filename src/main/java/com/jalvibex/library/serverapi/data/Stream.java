/*
 * Describes one file entry of a manifest: a name, a type string, a filename and up to three
 * optional attribute objects, each converted by its own class. fromJsonObject reads only the keys
 * present and builds the attribute objects through their own parsers, and toJsonObject writes
 * every non-null field back under the same key.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class Stream implements JsonSerializable {
    private static final String sLogTag = Stream.class.getSimpleName();

    /**
     * Maps each stream kind to a lowercase string through toString; some strings differ from the
     * constant name, e.g. InternalLog gives "internal.log" and CustomAttachment gives
     * "attachment".
     */
    public enum Type {
        Video("video"),
        Touch("touch"),
        Events("events"),
        Traces("traces"),
        Log("log"),
        InternalLog("internal.log"),
        Crash("crash"),
        Network("network"),
        Screenshot("screenshot"),
        CustomAttachment("attachment");
        private String mStringValue;
        private Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    };

    public String name;
    /**
     * Kept as a plain string rather than a Type, so compare it with Type.X.toString(); a value
     * matching no constant also parses unchanged.
     */
    public String type;
    public String filename;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
    /**
     * Holds screenshot attributes and is written and read under the plain key "attrs".
     */
    public ScreenshotAttrs attrs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("name", name);
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("filename", filename);
            if (null != video_attrs) {
                jsonObject.put("video_attrs", video_attrs.toJsonObject());
            }
            if (null != log_attrs) {
                jsonObject.put("log_attrs", log_attrs.toJsonObject());
            }
            if (null != attrs) {
                jsonObject.put("attrs", attrs.toJsonObject());
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    public static Stream fromJsonObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            Stream stream = new Stream();
            if (jsonObject.has("name")) {
                stream.name = jsonObject.getString("name");
            }
            if (jsonObject.has("type")) {
                stream.type = jsonObject.getString("type");
            }
            if (jsonObject.has("filename")) {
                stream.filename = jsonObject.getString("filename");
            }
            // A nested parser that fails returns null, and the stream keeps only that field null;
            // but a value that is not an object makes getJSONObject throw, so the whole stream
            // becomes null.
            if (jsonObject.has("video_attrs")) {
                stream.video_attrs = VideoAttrs.fromJsonObject(jsonObject.getJSONObject("video_attrs"));
            }
            if (jsonObject.has("log_attrs")) {
                stream.log_attrs = LogAttrs.fromJsonObject(jsonObject.getJSONObject("log_attrs"));
            }
            if (jsonObject.has("attrs")) {
                stream.attrs = ScreenshotAttrs.fromJsonObject(jsonObject.getJSONObject("attrs"));
            }
            return stream;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }
}
