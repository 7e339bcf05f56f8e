/*
 * Records whether a screenshot is annotated, its pixel size and its vertical and horizontal
 * padding, and maps these to and from a flat JSON object. The public constructor takes the size
 * from a Bitmap; the no-argument one serves fromJsonObject, which fills only the keys present.
 */
package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;
import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class ScreenshotAttrs implements JsonSerializable, Serializable {
    private static final String sLogTag = ScreenshotAttrs.class.getSimpleName();

    /**
     * source must be non-null; width and height come from the bitmap's pixel dimensions, and
     * padding is left at 0.
     */
    public ScreenshotAttrs(Bitmap source, boolean isAnnotated) {
        width = source.getWidth();
        height = source.getHeight();
        annotated = isAnnotated;
    }

    public boolean annotated;
    public int width;
    public int height;
    public int vpadding = 0;
    public int hpadding = 0;

    /**
     * Leaves every field at its default (false or 0); the annotation marks it as meant to be
     * private outside tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public ScreenshotAttrs() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // All five fields are primitives and always written, so parsing this output restores
            // every value.
            jsonObject.put("annotated", annotated);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("vpadding", vpadding);
            jsonObject.put("hpadding", hpadding);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    /**
     * A missing key keeps its default, e.g. {"width":100} gives height 0 and annotated false; a
     * wrongly typed value throws and the result is null.
     */
    public static ScreenshotAttrs fromJsonObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            ScreenshotAttrs screenshotAttrs = new ScreenshotAttrs();

            if (jsonObject.has("annotated")) {
                screenshotAttrs.annotated = jsonObject.getBoolean("annotated");
            }

            if (jsonObject.has("width")) {
                screenshotAttrs.width = jsonObject.getInt("width");
            }

            if (jsonObject.has("height")) {
                screenshotAttrs.height = jsonObject.getInt("height");
            }

            if (jsonObject.has("vpadding")) {
                screenshotAttrs.vpadding = jsonObject.getInt("vpadding");
            }

            if (jsonObject.has("hpadding")) {
                screenshotAttrs.hpadding = jsonObject.getInt("hpadding");
            }

            return screenshotAttrs;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }
}
