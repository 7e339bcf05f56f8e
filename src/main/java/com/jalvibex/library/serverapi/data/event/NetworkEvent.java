/*
 * Records one network request or WebSocket event: identity, URL, method, status, size, cache flag
 * and a NetworkEventGeneralCustom that holds body, headers and a custom error. Instances come from
 * an ExchangeNetworkEvent, a copy of another NetworkEvent, or JSON. All of these pass through
 * Event for the timestamp. WebSocketEventType maps its constants to lowercase wire strings, both
 * when writing the "event" key and when reading it.
 */
package com.jalvibex.library.serverapi.data.event;

import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkEvent extends Event {

    private static final String sLogTag = NetworkEvent.class.getSimpleName();

    public String id;
    public String type;
    public String url;
    public String method;
    public int status;
    public String error;
    public NetworkEventGeneralCustom custom;
    public boolean isSupplement;
    public String no_body_reason;
    public Boolean is_from_cache;
    /**
     * Private so that writes through setSize are clamped. The constructors and fromJsonObject
     * still assign it directly, without clamping.
     */
    private long size;
    public WebSocketEventType event;

    public NetworkEvent(NetworkEvent other) {
        super(other);

        this.id = other.id;
        this.type = other.type;
        this.url = other.url;
        this.size = other.size;
        this.method = other.method;
        this.status = other.status;
        this.error = other.error;
        // custom is rebuilt through NetworkEventGeneralCustom's copy constructor, so the two
        // events do not share the same custom instance.
        this.custom = new NetworkEventGeneralCustom(other.custom);
        this.isSupplement = other.isSupplement;
        this.no_body_reason = other.no_body_reason;
        this.is_from_cache = other.is_from_cache;
        this.event = other.event;
    }

    /**
     * Calls the no-argument super implicitly, so the timestamp is the current time; other fields
     * stay unset.
     */
    public NetworkEvent(String id, String type) {

        this.id = id;
        this.type = type;
    }

    public NetworkEvent(ExchangeNetworkEvent exchangeEvent) {

        // Takes the exchange event's timestamp rather than the current time.
        super(exchangeEvent.timestamp);

        this.id = exchangeEvent.id;
        this.type = exchangeEvent.type;
        this.url = exchangeEvent.url;
        this.size = exchangeEvent.size;
        this.method = exchangeEvent.method;
        this.status = exchangeEvent.status;
        this.error = exchangeEvent.error;
        this.isSupplement = exchangeEvent.isSupplement;
        this.no_body_reason = exchangeEvent.no_body_reason;
        this.is_from_cache = exchangeEvent.is_from_cache;
        // A WebSocket type string that matches no constant, or a null one, leaves event null.
        this.event = WebSocketEventType.get(exchangeEvent.webSocketEventType);

        this.custom = new NetworkEventGeneralCustom();
        // no_body_reason is written both at the top level and inside custom, so each JSON form
        // carries it.
        this.custom.body = exchangeEvent.body;
        this.custom.no_body_reason = exchangeEvent.no_body_reason;
        this.custom.setError(exchangeEvent.customError);
        // A fresh map is always created, so custom.headers is empty rather than null when the
        // exchange event has no headers. Entries are copied one by one, so later changes to the
        // exchange map are not seen here.
        this.custom.headers = new HashMap<>();

        if (exchangeEvent.headers != null) {

            for (Map.Entry<String, String> entry : exchangeEvent.headers.entrySet()) {

                this.custom.headers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public NetworkEvent() { }

    @SuppressWarnings("unused")
    public NetworkEvent(long timeStamp) {

        super(timeStamp);
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        // Negative sizes clamp to zero, so setSize(-5) stores 0 while setSize(1024) stores 1024.
        this.size = Math.max(0, size);
    }

    @Override
    public void fillJsonObject(final JSONObject json) {

        super.fillJsonObject(json);

        try {

            json.putOpt("id", id);
            json.putOpt("type", type);
            json.putOpt("url", url);
            // size, status and isSupplement are always written, even when 0 or false.
            json.put("size", size);
            json.putOpt("method", method);
            json.put("status", status);
            json.putOpt("error", error);
            if(custom != null) {
                json.putOpt("custom", custom.toJsonObject());
            }
            json.put("isSupplement", isSupplement);
            json.putOpt("no_body_reason", no_body_reason);
            // putOpt skips a null Boolean, and the reader then leaves is_from_cache null, so
            // "unknown" stays distinct from false across a round trip.
            json.putOpt("is_from_cache", is_from_cache);

            if (event != null) {

                // toString gives the lowercase wire value, so Message is written as "message".
                json.put("event", event.toString());
            }
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    public static NetworkEvent fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        try {

            final NetworkEvent result = new NetworkEvent();

            // Restores the timestamp first. Any failure there is logged inside Event.fillFromJson
            // and does not abort the rest of this parse.
            fillFromJson(json, result);

            if (json.has("id")) {

                result.id = json.getString("id");
            }

            if (json.has("type")) {

                result.type = json.getString("type");
            }

            if (json.has("url")) {

                result.url = json.getString("url");
            }

            if (json.has("size")) {

                // Assigned directly, so a negative size in the JSON is kept as is, unlike a size
                // set through setSize.
                result.size = json.getLong("size");
            }

            if (json.has("method")) {

                result.method = json.getString("method");
            }

            if (json.has("status")) {

                result.status = json.getInt("status");
            }

            if (json.has("error")) {

                result.error = json.getString("error");
            }

            if (json.has("custom")) {

                // A "custom" value that is not an object makes getJSONObject throw, which turns
                // the whole result into null.
                result.custom = NetworkEventGeneralCustom.fromJsonObject(json.getJSONObject("custom"));
            }

            if (json.has("isSupplement")) {

                result.isSupplement = json.getBoolean("isSupplement");
            }

            if (json.has("no_body_reason")) {

                result.no_body_reason = json.getString("no_body_reason");
            }

            if (json.has("is_from_cache")) {

                result.is_from_cache = json.getBoolean("is_from_cache");
            }

            if (json.has("event")) {

                // A string outside the five wire values leaves event null instead of failing the
                // parse.
                result.event = WebSocketEventType.get(json.getString("event"));
            }

            return result;

        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);

            return null;
        }
    }

    @SuppressWarnings("unused")
    public static NetworkEvent fromJson (final String json) {

        try {

            // Text that is not valid JSON is logged and gives null.
            return fromJsonObject(new JSONObject(json));
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json, ex);

            return null;
        }
    }

    /**
     * Each constant carries the lowercase string used in JSON and in exchange events. toString
     * returns that string, while name() still returns the constant name, such as "Open".
     */
    public enum WebSocketEventType {
        Open("open"),
        Send("send"),
        Message("message"),
        Close("close"),
        Error("error");

        private String mStringValue;

        WebSocketEventType(String strValue) {
            mStringValue = strValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * Compares each constant's wire string with ObjectUtils.equals and returns the first
         * match, or null when none matches. For example, get("close") gives Close.
         */
        public static WebSocketEventType get(String strValue) {

            for (WebSocketEventType type : WebSocketEventType.values()) {

                if (ObjectUtils.equals(type.toString(), strValue)) {

                    return type;
                }
            }

            return null;
        }
    }
}
