/*
 * Carries video format, codec, size, padding and frame rate, and maps them one-to-one onto
 * JSONObject keys with the same names as the fields. toJsonObject writes every field, and
 * fromJsonObject reads back whichever keys are present. Parsing is all or nothing: a bad value
 * yields null rather than a partly filled object.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class VideoAttrs implements JsonSerializable  {

    private static final String sLogTag = VideoAttrs.class.getSimpleName();

    public String format;
    public String codec;
    public int width;
    public int height;
    public int vpadding;
    public int hpadding;
    public int frame_rate;

    @Override
    public JSONObject toJsonObject() {

        final JSONObject result = new JSONObject();

        try {

            // putOpt leaves the key out when the string is null, so a null format or codec is
            // absent from the JSON rather than written as null.
            result.putOpt("format", format);
            result.putOpt("codec", codec);
            // The int fields are always written, so unset values appear as 0 and read back as 0.
            result.put("width", width);
            result.put("height", height);
            result.put("vpadding", vpadding);
            result.put("hpadding", hpadding);
            result.put("frame_rate", frame_rate);
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    public static VideoAttrs fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        try {

            final VideoAttrs result = new VideoAttrs();

            // Each absent key keeps the field default: null for strings and 0 for ints.
            if (json.has("format")) {

                result.format = json.getString("format");
            }

            if (json.has("codec")) {

                result.codec = json.getString("codec");
            }

            if (json.has("width")) {

                // getInt throws when the value cannot be read as a number. The catch then logs the
                // error and returns null, discarding any fields already read.
                result.width = json.getInt("width");
            }

            if (json.has("height")) {

                result.height = json.getInt("height");
            }

            if (json.has("vpadding")) {

                result.vpadding = json.getInt("vpadding");
            }

            if (json.has("hpadding")) {

                result.hpadding = json.getInt("hpadding");
            }

            if (json.has("frame_rate")) {

                result.frame_rate = json.getInt("frame_rate");
            }

            return result;
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);

            return null;
        }
    }
}
