/*
 * String helpers that accept null: locale-aware upper-casing and sentence capitalisation, with
 * overloads taking the locale from a Context's configuration, plus emptiness checks, byte
 * decoding, simple-name extraction and case-insensitive comparison.
 */
package com.jalvibex.library.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Locale;

public class StringUtils {

    private static String sLineSeparator;

    /**
     * Reads the system property on first use and returns the cached string afterwards.
     */
    public static String getLineSeparator() {
        if (sLineSeparator == null) {
            sLineSeparator = System.getProperty("line.separator");
        }

        return sLineSeparator;
    }

    public static String toUpperCase(Context context, String source) {
        final Locale loc = context.getResources().getConfiguration().locale;

        return toUpperCase(source, loc);
    }

    public static String toUpperCase(String source, Locale locale) {

        if (source == null) {
            return "";
        }

        return source.toUpperCase(locale);
    }

    public static String capitalizeAsInSentence(Context context, String source) {
        final Locale loc = context.getResources().getConfiguration().locale;

        return capitalizeAsInSentence(source, loc);
    }

    /**
     * Upper-cases the first char and lower-cases the rest, so "hELLO wORLD" gives "Hello world";
     * null or empty gives "".
     */
    public static String capitalizeAsInSentence(String source, Locale locale) {

        if (isEmpty(source)) {
            return "";
        }

        String result = source.substring(0, 1).toUpperCase(locale);
        if (source.length() > 1) {
            result += source.substring(1).toLowerCase(locale);
        }

        return result;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String convertToString(byte[] buffer, String charsetName) {
        // A null or empty charset name decodes with the platform default charset; an unknown name
        // makes Charset.forName throw.
        if(isNullOrEmpty(charsetName)) {
            return new String(buffer);
        } else {
            return new String(buffer, Charset.forName(charsetName));
        }
    }

    /**
     * Returns the part after the last dot, e.g. "a.b.Foo" gives "Foo"; a name with no dot or
     * ending in a dot gives "", and null gives null.
     */
    public static String getSimpleClassName(String fullClassName) {
        if (fullClassName == null) {
            return null;
        } else {
            int lastDotIndex = fullClassName.lastIndexOf('.');

            if (lastDotIndex < 0 || lastDotIndex == fullClassName.length() - 1) {
                return "";
            }

            return fullClassName.substring(lastDotIndex + 1);
        }
    }


    /**
     * Two nulls are equal; null against a non-null value is false in either order.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        if (first == null) {
            return second == null;
        } else {
            return first.equalsIgnoreCase(second);
        }
    }

    private StringUtils() {
        // do nothing.
    }
}
