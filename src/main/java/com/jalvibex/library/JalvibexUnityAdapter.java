/*
 * Turns JSON string arguments into maps or plain values and forwards them to Jalvibex, and turns
 * attribute values back into {"value": ...} JSON. Single values travel inside a {"value": ...}
 * wrapper in both directions, built by getJsonString and read by getValue. Traces whose names
 * start with "___" are also kept in a static map, and getEventsState hands out copies of it.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;

import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Bridge for callers that pass structured values as JSON strings, which are converted to maps or
 * plain values before reaching Jalvibex.
 */
public class JalvibexUnityAdapter {

    private static final String sLogTag = JalvibexUnityAdapter.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Maps each stripped system-trace name to its most recent value; every access locks the map
     * itself.
     */
    private static final HashMap<String, TraceEvent> sSystemTracesMap = new HashMap<>();

    private static final String VALUE_NAME = "value";
    /**
     * A scratch holder shared by every caller; each use locks it, so two threads cannot overwrite
     * each other's parsed value before it is copied out.
     */
    private static final ValueHolder<Object> mValueHolder = new ValueHolder<>();

    /**
     * Null or malformed options become a null map rather than an exception.
     */
    public static void launch(Activity activity, String appToken, String options) {
        HashMap<String, Object> args = getMap(options);
        Jalvibex.launchFromActivity(activity, appToken, args);
    }

    public static void showReportDialog(String summary, String description, int severity) {
        Jalvibex.showReportDialog(summary, description, (IssueSeverity.fromIntValue(severity)));
    }

    public static void event(String eventName, String params) {
        Jalvibex.event(eventName, getMap(params));
    }

    public static void upload(String summary, String description, int severity) {
        Jalvibex.upload(summary, description, (IssueSeverity.fromIntValue(severity)));
    }

    public static void log(String message, int logLevel) {
        Jalvibex.log(message, JalvibexLogLevel.fromIntValue(logLevel));
    }

    /**
     * The value is copied out under the lock and Jalvibex is called after the lock is released; an
     * unparsable value sets nothing.
     */
    public static void setAttribute(String name, String jsonValue) {
        boolean parsed;
        Object obj = null;
        synchronized (mValueHolder) {
            parsed = getValue(jsonValue, mValueHolder);
            if (parsed) {
                obj = mValueHolder.value;
            }
        }

        if (parsed) {
            Jalvibex.setAttribute(name, obj);
        }
    }

    public static void clearAttribute(String name) {
        Jalvibex.clearAttribute(name);
    }

    public static String getAttribute(String name) {
        return getJsonString(Jalvibex.getAttribute(name));
    }

    public static void setEmail(String email) {
        Jalvibex.setEmail(email);
    }

    public static String getEmail() {
        return Jalvibex.getEmail();
    }

    public static void pause() {
        Jalvibex.pause();
    }

    public static void resume() {
        Jalvibex.resume();
    }

    /**
     * Every parsed trace is forwarded. A name such as "___fps" is also stored as "fps", replacing
     * any earlier value under that key.
     */
    public static void trace(String traceName, String jsonValue) {
        boolean parsed;
        Object obj = null;
        synchronized (mValueHolder) {
            parsed = getValue(jsonValue, mValueHolder);

            if (parsed) {
                obj = mValueHolder.value;
            }
        }

        if (parsed) {
            Jalvibex.trace(traceName, obj);

            // The length check keeps a bare "___" out of the map, since it would leave an empty
            // key.
            if (traceName != null && traceName.startsWith("___") && traceName.length() > "___".length()) {
                synchronized (sSystemTracesMap) {
                    sSystemTracesMap.put(traceName.substring("___".length()), new TraceEvent().withValue(obj));
                }
            }
        }
    }

    /**
     * Returns a copy taken under the map's lock, so a caller can read it while traces come in.
     */
    public static HashMap<String, TraceEvent> getEventsState() {
        synchronized (sSystemTracesMap) {
            return new HashMap<>(sSystemTracesMap);
        }
    }

    public static void showFeedbackActivity() {
        Jalvibex.showFeedbackActivity(null);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        Jalvibex.setDefaultFeedbackGreeting(greeting);
    }

    public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled) {
        Jalvibex.logExceptionInfo(exceptionInfo, handled);
    }

    public static void throwException() {
        CrashTestHelper.throwTestCrash();
    }

    public static void addSecureRectangle(Rect pixelRect) {
        Jalvibex.addSecureRectangle(pixelRect);
    }

    public static void removeAllSecureRectangles() {
        Jalvibex.removeAllSecureRectangles();
    }

    public static void removeSecureRectangle(Rect pixelRect) {
        Jalvibex.removeSecureRectangle(pixelRect);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return Jalvibex.getAllSecureRectangles();
    }

    public static void stop() {
        Jalvibex.stop();
    }

    public static void relaunch(String options) {
        Jalvibex.relaunch(getMap(options));
    }

    /**
     * Example: the value 5 becomes {"value":5}. A null attribute, or one that cannot be
     * serialized, returns null.
     */
    private static String getJsonString(Object value) {
        if (value == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(VALUE_NAME, JsonUtils.toJsonValue(value));

            return jsonObject.toString();
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Can't serialize value: " + value.toString(), e);

            return null;
        }
    }

    /**
     * Returns true and stores the value in the holder only when a value was found; the holder is
     * untouched on false.
     */
    private static boolean getValue(String jsonString, ValueHolder<Object> valueHolder) {
        if (jsonString == null) {
            return false;
        }

        final String start = "{\"" + VALUE_NAME + "\":";

        // Fast path, taken only when at least two characters follow the prefix and the first of
        // them is '[' or '{'.
        if (jsonString.startsWith(start) && jsonString.length() > start.length() + 1) {
            final char firstChar = jsonString.charAt(start.length()); // first char after {"value":

            if (firstChar == '[' || firstChar == '{') {
                // keep the raw JSON array or object, dropping the closing brace of the wrapper
                valueHolder.value = jsonString.substring("{\"value\":".length(), jsonString.length() - 1);

                return true;
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Valid JSON without the key is logged as a warning; malformed JSON is logged as an
            // error. Both return false.
            if (jsonObject.has(VALUE_NAME)){
                valueHolder.value = jsonObject.get(VALUE_NAME);

                return true;
            }

            JalvibexLogger.logWarning(sLogTag, "Can't deserialize value: " + jsonString);

        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Can't deserialize value: " + jsonString, e);
        }

        return false;
    }

    /**
     * A null string maps to null without logging; any parse failure is logged and also gives null.
     */
    private static HashMap<String, Object> getMap(String jsonString) {
        try {
            return jsonString == null ? null : JsonUtils.toMap(new JSONObject(jsonString));
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse launch options: " + jsonString, e);

            return null;
        }
    }

    private JalvibexUnityAdapter() {
        // private constructor
    }
}
