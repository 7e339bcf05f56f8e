/*
 * Reads a boolean from a TypedArray. When a resource reference is stored there, it follows it
 * through the context. It gives null, or a default, when the index holds no value.
 */
package com.jalvibex.library.util.gui;

import android.content.Context;
import android.content.res.TypedArray;

public class TypedArrayUtils {
    public static Boolean getBooleanOrDefault(Context context, TypedArray a, int index, boolean defaultValue) {
        Boolean value = getBooleanOrNull(context, a, index);
        return value != null ? value : defaultValue;
    }

    public static Boolean getBooleanOrNull(Context context, TypedArray a, int index) {

        // hasValue separates an absent attribute, which gives null, from an explicit false.
        if (!a.hasValue(index)) {
            return null;
        }

        final int resourceId = a.getResourceId(index, 0);
        if (resourceId != 0) {
            return context.getResources().getBoolean(resourceId);
        }
        return a.getBoolean(index, false);
    }
}
