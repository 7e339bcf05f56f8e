/*
 * Holds one AJAX request/response captured in a web page and converts it to and from org.json.
 * fromJsonString parses text and delegates to fromJsonObject, which copies only the keys present
 * and leaves the rest at Java defaults. Both return null on null input or any parse failure, after
 * logging it. toJsonObject writes the same keys back, omitting null strings. Response headers are
 * kept as one raw string and parsed lazily into a cached map by getResponseHeaders.
 */
package com.jalvibex.library.network.ajax;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AjaxNetworkEvent implements JsonSerializable {

    private static final String sLogTag = AjaxNetworkEvent.class.getSimpleName();

    public String uuid;
    public String type;
    public String statusText;
    /**
     * Stays 0 when the JSON has no status key.
     */
    public int status;
    public String method;
    public String error;
    public String url;
    public Map<String, Object> requestHeaders;
    public boolean isLargeRequest;
    public String requestData;
    public boolean isLargeResponse;
    public String responseData;
    /**
     * Raw header block of CRLF-separated "Name: value" lines, serialized back unchanged by
     * toJsonObject.
     */
    private String responseHeaders;
    /**
     * Cache built on the first getResponseHeaders call; responseHeaders is assigned only in
     * fromJsonObject before the event is returned, so the cache matches it.
     */
    private transient Map<String, Object> mResponseHeadersParsed;

    /**
     * Returns null when there is no raw header string; with duplicate names the later line
     * overwrites the earlier one.
     */
    public Map<String, Object> getResponseHeaders() {
        if (mResponseHeadersParsed == null && responseHeaders != null) {
            mResponseHeadersParsed = new HashMap<>();
            for (String header : responseHeaders.split("\r\n")) {
                int delimPos = header.indexOf(':');
                // Skips lines with no colon (-1), an empty name (colon at 0) or nothing after the
                // colon; "X-A:" is skipped.
                if (delimPos <= 0 || delimPos >= header.length() - 1) {
                    // no usable name/value delimiter
                    continue;
                }

                String headerName = header.substring(0, delimPos);
                // One space after the colon is dropped: in "Content-Type: text/html" the colon is
                // at 12, the space at 13, so the value is substring(14) = "text/html". "A: " gives
                // an empty value, and a second space stays in the value.
                if (header.charAt(delimPos + 1) == ' ') {
                    delimPos++;
                }
                String value = header.substring(delimPos + 1);
                mResponseHeadersParsed.put(headerName, value);
            }
        }
        return mResponseHeadersParsed;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("uuid", uuid);
            object.putOpt("type", type);
            object.putOpt("statusText", statusText);
            // Numbers and booleans are always written even at their defaults, whereas putOpt skips
            // null strings.
            object.put("status", status);
            object.putOpt("method", method);
            object.putOpt("error", error);
            object.putOpt("url", url);
            if (requestHeaders != null) {
                object.put("requestHeaders", JsonUtils.toJsonObject(requestHeaders));
            }
            object.put("isLargeRequest", isLargeRequest);
            object.putOpt("requestData", requestData);
            object.put("isLargeResponse", isLargeResponse);
            object.putOpt("responseData", responseData);
            object.putOpt("responseHeaders", responseHeaders);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return object;
    }

    public static AjaxNetworkEvent fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }

        return null;
    }

    public static AjaxNetworkEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            AjaxNetworkEvent event = new AjaxNetworkEvent();
            // A missing key keeps its default, but a present key of the wrong type makes a getter
            // throw, so the whole event becomes null.
            if (jsonObject.has("uuid")) {
                event.uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("type")) {
                event.type = jsonObject.getString("type");
            }
            if (jsonObject.has("statusText")) {
                event.statusText = jsonObject.getString("statusText");
            }
            if (jsonObject.has("status")) {
                event.status = jsonObject.getInt("status");
            }
            if (jsonObject.has("method")) {
                event.method = jsonObject.getString("method");
            }
            if (jsonObject.has("error")) {
                event.error = jsonObject.getString("error");
            }
            if (jsonObject.has("url")) {
                event.url = jsonObject.getString("url");
            }
            if (jsonObject.has("requestHeaders")) {
                // The raw value, object or otherwise, is handed to JsonUtils.toMap.
                event.requestHeaders = JsonUtils.toMap(jsonObject.get("requestHeaders"));
            }
            if (jsonObject.has("isLargeRequest")) {
                event.isLargeRequest = jsonObject.getBoolean("isLargeRequest");
            }
            if (jsonObject.has("requestData")) {
                event.requestData = jsonObject.getString("requestData");
            }
            if (jsonObject.has("isLargeResponse")) {
                event.isLargeResponse = jsonObject.getBoolean("isLargeResponse");
            }
            if (jsonObject.has("responseData")) {
                event.responseData = jsonObject.getString("responseData");
            }
            if (jsonObject.has("responseHeaders")) {
                event.responseHeaders = jsonObject.getString("responseHeaders");
            }

            return event;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        return null;
    }
}
