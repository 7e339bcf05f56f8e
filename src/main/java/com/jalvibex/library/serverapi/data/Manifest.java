/*
 * Describes a set of stream files together with a version number, free-form attributes,
 * timestamps, an id and a no-video reason, and moves this between the object and JSON.
 * fromJsonString parses raw text, passing each element of "files" to Stream and the "time" object
 * to TimeStamps, and toJsonObject writes the same keys back. Both directions log failures: parsing
 * returns null, serializing returns the object built up to the failure.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manifest implements JsonSerializable {
    private static final String sLogTag = Manifest.class.getSimpleName();

    public int version;
    public ArrayList<Stream> files;
    /**
     * Kept as the parsed JSONObject and written back as is, so its keys are never checked or
     * converted.
     */
    public JSONObject attrs;
    public TimeStamps time;
    public String id;
    public String no_video_reason;

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Always written, as 0 when it was never set or was absent from the parsed text.
            jsonObject.put("version", version);
            if (null != files) {
                JSONArray jsonFiles = new JSONArray();
                // A null element, left by a stream that failed to parse, is left out.
                for (Stream stream : files) {
                    if (stream != null) {
                        jsonFiles.put(stream.toJsonObject());
                    }
                }
                jsonObject.put("files", jsonFiles);
            }
            if (null != attrs) {
                jsonObject.put("attrs", attrs);
            }
            if (null != time) {
                jsonObject.put("time", time.toJsonObject());
            }
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("no_video_reason", no_video_reason);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return jsonObject;
    }

    /**
     * Takes raw text rather than a JSONObject; malformed text makes the JSONObject constructor
     * throw, which is logged with the input and yields null like any other failure here.
     */
    public static Manifest fromJsonString(String json) {
        if (null == json) {
            return null;
        }

        try {
            JSONObject jsonManifest = new JSONObject(json);
            Manifest manifest = new Manifest();
            if (jsonManifest.has("version")) {
                manifest.version = jsonManifest.getInt("version");
            }

            if (jsonManifest.has("files")) {
                // A "files" value that is not an array throws ClassCastException, which is caught
                // below, so the whole manifest comes back null.
                JSONArray jsonFiles = (JSONArray) jsonManifest.get("files");
                manifest.files = new ArrayList<>(jsonFiles.length());
                for (int i = 0; i < jsonFiles.length(); ++i) {
                    // An element that is not an object makes getJSONObject throw and fails the
                    // whole manifest, unlike an element that Stream.fromJsonObject rejects.
                    JSONObject jsonStream = jsonFiles.getJSONObject(i);
                    // Stream.fromJsonObject returns null for a bad element, so the list can hold
                    // null entries. toJsonObject leaves those entries out.
                    manifest.files.add(Stream.fromJsonObject(jsonStream));
                }
            }

            if (jsonManifest.has("attrs")) {
                manifest.attrs = jsonManifest.getJSONObject("attrs");
            }

            if (jsonManifest.has("time")) {
                JSONObject jsonTime = jsonManifest.getJSONObject("time");
                manifest.time = TimeStamps.fromJsonObject(jsonTime);
            }

            if (jsonManifest.has("id")) {
                manifest.id = jsonManifest.getString("id");
            }

            if (jsonManifest.has("no_video_reason")) {
                manifest.no_video_reason = jsonManifest.getString("no_video_reason");
            }

            return manifest;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json, e);
        }

        return null;
    }
}
