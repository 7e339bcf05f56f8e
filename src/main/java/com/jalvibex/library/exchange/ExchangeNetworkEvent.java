/*
 * Mutable record of one network event's details, with public fields and a toString() that prints
 * every field.
 */
package com.jalvibex.library.exchange;

import java.util.Map;

public class ExchangeNetworkEvent {
    public long timestamp;
    public String id;
    public String type;
    public String url;
    public long size;
    public String method;
    public int status;
    public String error;
    public boolean isSupplement;
    /**
     * A boxed Boolean, unlike the other flags, so it can be null; toString() then prints null.
     */
    public Boolean is_from_cache;
    public String webSocketEventType;
    public Map<String, String> headers;
    public String body;
    public String no_body_reason;
    public Map<String, String> customError;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null String prints as 'null'. Maps
        // print through their own toString(), and headers and body are included in full.
        return "ExchangeNetworkEvent{" +
                "timestamp=" + timestamp +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", method='" + method + '\'' +
                ", status=" + status +
                ", error='" + error + '\'' +
                ", isSupplement=" + isSupplement +
                ", is_from_cache=" + is_from_cache +
                ", webSocketEventType='" + webSocketEventType + '\'' +
                ", headers=" + headers +
                ", body='" + body + '\'' +
                ", no_body_reason='" + no_body_reason + '\'' +
                ", customError=" + customError +
                '}';
    }
}
