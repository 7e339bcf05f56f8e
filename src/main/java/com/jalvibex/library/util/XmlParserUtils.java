/*
 * Helpers for XML pull parsing. One skips an element together with all of its children. The other
 * reads a boolean attribute from the app's res-auto namespace.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserUtils {
    /**
     * Must be called while positioned on a START_TAG. depth counts the open tags, so the method
     * returns with the parser on the matching END_TAG. Example: starting at <a> in <a><b/></a>,
     * the start of b raises depth to 2, its end drops it to 1, and the end of a drops it to 0.
     * Text events leave depth unchanged.
     */
    public static void skipSubtree(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // The attribute may hold either a boolean resource reference or a literal value
    public static boolean getBooleanAttribute(
            Context context,
            XmlResourceParser parser,
            String name,
            boolean defaultValue) {
        // A resource id of 0 means the attribute is absent or not a reference, so the literal
        // value is read instead, falling back to defaultValue.
        int resourceId = parser.getAttributeResourceValue(
                "http://schemas.android.com/apk/res-auto", name, 0);
        if (resourceId != 0) {
            return context.getResources().getBoolean(resourceId);
        }
        return parser.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res-auto", name, defaultValue);
    }
}
