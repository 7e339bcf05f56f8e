package com.jalvibex.library.webview;

import android.graphics.Rect;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Type and on-screen rectangle of one element, moved to and from JSON.
 */
public class ViewInfo implements JsonSerializable {
    private static final String logTag = ViewInfo.class.getSimpleName();
    public String type;
    public Rect rect;

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips a null type, so the key is absent rather than null.
            object.putOpt("type", type);
            if (rect != null) {
                JSONObject rectObject = new JSONObject();
                rectObject.put("left", rect.left);
                rectObject.put("right", rect.right);
                rectObject.put("top", rect.top);
                rectObject.put("bottom", rect.bottom);
                object.put("rect", rectObject);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "Failed to convert to json.", e);
        }
        return object;
    }

    public static ViewInfo fromJsonObject(JSONObject source) {
        if (source == null) {
            return null;
        }
        try {
            ViewInfo result = new ViewInfo();
            // A missing type or rect leaves that field null; a rect without all four ints fails
            // the whole parse.
            if (source.has("type")) {
                result.type = source.getString("type");
            }
            if (source.has("rect")) {
                result.rect = new Rect();
                JSONObject rectObject = source.getJSONObject("rect");
                result.rect.left = rectObject.getInt("left");
                result.rect.right = rectObject.getInt("right");
                result.rect.top = rectObject.getInt("top");
                result.rect.bottom = rectObject.getInt("bottom");
            }
            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "Failed to parse json for: " + source.toString(), e);
            // Any parse error gives null instead of a partial object.
            return null;
        }
    }

    public static ViewInfo[] fromJsonArray(String arrayString) {
        if (arrayString == null) {
            return null;
        }
        try {
            JSONArray hiddenViewsArray = new JSONArray(arrayString);
            ViewInfo[] result = new ViewInfo[hiddenViewsArray.length()];
            for (int i = 0; i < result.length; i++) {
                // An element that fails to parse becomes a null entry and the rest are still read.
                result[i] = ViewInfo.fromJsonObject(hiddenViewsArray.getJSONObject(i));
            }
            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "Failed to parse json for: " + arrayString, e);
        }
        return null;
    }
}
