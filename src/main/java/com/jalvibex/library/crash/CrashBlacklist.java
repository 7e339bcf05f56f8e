/*
 * Holds a set of crash signature strings and converts it to and from a JSON object that keeps them
 * as an array under the key Signatures. CrashHandler loads this set from the session store, adds
 * signatures to it and saves it again.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashBlacklist implements JsonSerializable {
    private static final String TAG = CrashBlacklist.class.getSimpleName();

    /**
     * A HashSet, so duplicate signatures collapse to one and the array written by toJsonObject
     * follows no fixed order.
     */
    public final HashSet<String> signatures = new HashSet<>();

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // On failure the error is logged and the returned object has no Signatures key, which
            // fromJson reads back as an empty set.
            json.put("Signatures", new JSONArray(signatures));
        } catch (Exception exc) {
            JalvibexLogger.logError(TAG, "Failed to convert to json.", exc);
        }

        return json;
    }

    /**
     * Returns null for null input and for any parse failure, but an empty set when the object has
     * no Signatures key.
     */
    public static CrashBlacklist fromJson(String json) {
        if (json == null) {
            return null;
        }

        CrashBlacklist result = new CrashBlacklist();

        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has("Signatures")) {
                JSONArray jSignatures = jsonObject.getJSONArray("Signatures");

                for (int i = 0; i < jSignatures.length(); i++) {
                    result.signatures.add(jSignatures.getString(i));
                }
            }

            return result;
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to parse json for: " + json, e);
            return null;
        }
    }
}
