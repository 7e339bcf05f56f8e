/*
 * Wraps the app's default SharedPreferences with typed getters and setters that subclasses call
 * with their own keys. Lists and objects are stored as JSON text, and a null list or object
 * removes its key rather than storing a value. Writes commit or apply according to SaveType;
 * putLong, remove and the overloads that take no SaveType always commit. clean hands off to the
 * subclass's removeAll, which decides which keys go.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePreferences {
    private final static String sLogTag = BasePreferences.class.getSimpleName();

    /**
     * Commit maps to editor.commit(), which writes synchronously before returning; Apply maps to
     * apply(), which updates memory at once and writes in the background.
     */
    public enum SaveType {
        Commit,
        Apply
    }

    private SharedPreferences mPreferences;

    public BasePreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void clean() {
        removeAll();
    }

    /**
     * Subclasses decide which keys clean deletes.
     */
    protected abstract void removeAll();

    protected boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putBoolean(key, value);
        save(editor, saveType);
    }

    protected void putBoolean(String key, boolean value) {
        putBoolean(key, value, SaveType.Commit);
    }

    /**
     * Checking contains first separates a missing key from a stored 0: nothing stored yields null,
     * a stored 0 yields 0L.
     */
    protected Long getNullableLong(String key) {
        return mPreferences.contains(key) ? Long.valueOf(getLong(key)) : null;
    }

    protected long getLong(String key) {
        // Missing keys read as 0; getInt does the same.
        return mPreferences.getLong(key, 0);
    }

    protected void putLong(String key, long value) {
        // Always commits; there is no SaveType overload.
        mPreferences.edit().putLong(key, value).commit();
    }

    protected int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    protected void putInt(String key, int value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putInt(key, value);
        save(editor, saveType);
    }

    protected void putJsonConvertible(String key, JsonSerializable jsonSerializable) {
        // A null object removes the key instead of storing anything; otherwise its JSON text is
        // stored with Commit.
        if (jsonSerializable == null) {
            remove(key);
        } else {
            JSONObject json = jsonSerializable.toJsonObject();
            String jsonString = JsonUtils.toJsonString(json);
            putString(key, jsonString);
        }
    }

    protected <T extends JsonSerializable> ArrayList<T> getJsonConvertibles(String key, JsonCreator<T> creator) {
        // The stored text, null when unset, goes straight to JsonUtils.fromJsonList with the
        // creator.
        String json = getString(key);
        return JsonUtils.fromJsonList(json, creator);
    }

    protected void putJsonConvertibles(String key, List<? extends JsonSerializable> jsonConvertibles) {
        if (jsonConvertibles == null) {
            remove(key);
        } else {
            JSONArray jsonArray = JsonUtils.toJsonArray(jsonConvertibles);
            putString(key, jsonArray.toString());
        }
    }

    protected void putString(String key, String value) {
        putString(key, value, SaveType.Commit);
    }

    protected void putString(String key, String value, SaveType saveType) {
        SharedPreferences.Editor editor = mPreferences.edit().putString(key, value);
        save(editor, saveType);
    }

    protected String getString(String key) {
        // Null when the key is missing.
        return mPreferences.getString(key, null);
    }

    /**
     * A list such as ["a", "b"] is stored as the text ["a","b"]; null removes the key.
     */
    protected void putStringList(String key, List<String> stringList) {
        if (stringList == null) {
            remove(key);
        } else {
            JSONArray jsonArray = new JSONArray(stringList);
            putString(key, jsonArray.toString());
        }
    }

    /**
     * Returns null both when the key is missing and when the stored text is not a JSON array; the
     * parse failure is logged with the raw text.
     */
    protected ArrayList<String> getStringList(String key) {
        String json = getString(key);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);

                return JsonUtils.toStringList(jsonArray);
            } catch (JSONException e) {
                JalvibexLogger.logError(sLogTag, "Failed to parse json: " + json, e);
            }
        }

        return null;
    }

    protected void remove(String key) {
        // Removal always commits.
        mPreferences.edit().remove(key).commit();
    }

    private static void save(SharedPreferences.Editor editor, SaveType saveType) {
        // Any value other than Commit, null included, falls through to apply.
        if (saveType == SaveType.Commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
