/*
 * Models one touch sample as a flat JSON object holding position, pressure, contact radii and the
 * tool that made it. Event's own fields are written through super.fillJsonObject and read through
 * Event.fillFromJson before the touch-specific keys. getTool maps Android MotionEvent tool types
 * to this class's TOOL_ codes, and those codes are what go into JSON.
 */
package com.jalvibex.library.serverapi.data.event;

import android.support.annotation.VisibleForTesting;
import android.view.MotionEvent;

import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class TouchEvent extends Event implements Serializable {

    private static final String sLogTag = TouchEvent.class.getSimpleName();

    /**
     * Lowercase wire names for a touch phase; the type field holds that string, not the enum.
     */
    public enum Type {
        Begin("begin"),
        End("end"),
        Move("move");

        private String mStringValue;

        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    /**
     * Tool codes written to JSON; getTool never returns TOOL_REMOTE.
     */
    public final static int TOOL_TOUCH = 1;
    public final static int TOOL_MOUSE = 2;
    public final static int TOOL_PEN = 3;
    public final static int TOOL_REMOTE = 4;
    public final static int TOOL_OTHER = 5;
    public final static int TOOL_ERASER = 6;

    public String id;
    public String type;
    public int x;
    public int y;
    public float force;
    public int tool; // how event originated (touch, mouse, pen etc.)
    public float majorRadius;
    public float minorRadius;

    public TouchEvent(long start) {
        super(start);
    }

    /**
     * Used by fromJsonObject, which then sets the fields from JSON.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public TouchEvent() {
    }

    public void setTool(int tool) {
        // Takes an Android MotionEvent tool type and stores the mapped code, e.g. TOOL_TYPE_STYLUS
        // becomes TOOL_PEN (3).
        this.tool = getTool(tool);
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            result.putOpt("id", id);
            result.putOpt("type", type);
            result.put("x", x);
            result.put("y", y);
            // put with a double throws for NaN or infinite values, so a non-finite force or radius
            // is logged and the keys after it are not written.
            result.put("force", force);
            result.put("tool", tool);
            result.put("majorRadius", majorRadius);
            result.put("minorRadius", minorRadius);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    public static TouchEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            TouchEvent result = new TouchEvent();

            Event.fillFromJson(jsonObject, result);

            // Missing keys keep Java defaults: null strings and zero numbers.
            if (jsonObject.has("id")) {
                result.id = jsonObject.getString("id");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            if (jsonObject.has("x")) {
                // A fractional number such as 12.7 is truncated to 12; a value that cannot be read
                // as an int throws, and the method then returns null.
                result.x = jsonObject.getInt("x");
            }

            if (jsonObject.has("y")) {
                result.y = jsonObject.getInt("y");
            }

            if (jsonObject.has("force")) {
                // force is widened from float to double on output, so 0.1f is stored as
                // 0.10000000149011612; this cast brings it back to 0.1f.
                result.force = (float) jsonObject.getDouble("force");
            }

            if (jsonObject.has("tool")) {
                // The stored code is taken as is, without getTool, because the JSON already holds
                // the mapped value.
                result.tool = jsonObject.getInt("tool");
            }

            if (jsonObject.has("majorRadius")) {
                result.majorRadius = (float) jsonObject.getDouble("majorRadius");
            }

            if (jsonObject.has("minorRadius")) {
                result.minorRadius = (float) jsonObject.getDouble("minorRadius");
            }

            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    public static int getTool(int androidTool) {
        switch (androidTool) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return TouchEvent.TOOL_TOUCH;
            case MotionEvent.TOOL_TYPE_STYLUS:
                return TouchEvent.TOOL_PEN;
            case MotionEvent.TOOL_TYPE_MOUSE:
                return TouchEvent.TOOL_MOUSE;
            case MotionEvent.TOOL_TYPE_ERASER:
                return TouchEvent.TOOL_ERASER;
            default:
                // Any other tool type, including unknown, falls back to TOOL_OTHER.
                return TouchEvent.TOOL_OTHER;
        }
    }
}
