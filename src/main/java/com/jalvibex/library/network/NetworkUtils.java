/*
 * Static helpers for HTTP capture: whether a content type is textual, exception-free OkHttp 3
 * media-type parsing, status code ranges and spotting data: URLs.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.ContentType;

import java.util.Locale;

import okhttp3.MediaType;

public class NetworkUtils {
    public static final int MAX_CAPTURE_SIZE = 20480;

    static boolean isTextual(ContentType contentType) {
        if (contentType == null) {
            return false;
        }

        if ("text".equalsIgnoreCase(contentType.Type)) {
            return true;
        }

        String subType = contentType.SubType.toLowerCase();
        if (subType.contains("json") || subType.contains("xml")) {
            return true;
        }

        return false;
    }

    static MediaType parseMediaType(String contentType) {
        try {
            // Any exception becomes null, so callers check a single failure value.
            return MediaType.parse(contentType);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isSuccessCode(int code) {
        // 1xx codes count as success along with 2xx; for example 204 is success, 304 is redirect
        // and 404 is neither.
        return (code >= 100) && (code < 300);
    }

    static boolean isRedirectCode(int code) {
        return (code >= 300) && (code < 400);
    }

    static boolean isSuccessOrRedirectCode(int code) {
        return isSuccessCode(code) || isRedirectCode(code);
    }

    static boolean isNotDataUrl(String url) {
        if (url == null) {
            // A null URL is treated as not being a data URL.
            return true;
        }
        // A fixed locale keeps lowercasing independent of the device's default locale.
        return !url.toLowerCase(Locale.UK).startsWith("data:");
    }
}
