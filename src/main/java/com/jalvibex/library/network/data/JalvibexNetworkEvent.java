/*
 * Read and edit view of a captured network event: URL, body, errors and headers can be changed,
 * while method, no-body reason, response code, event type and WebSocket event type are read-only.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.Map;

public interface JalvibexNetworkEvent {
    String getUrl();
    void setUrl(String url);

    String getBody();
    void setBody(String body);

    String getErrorShortMessage();
    void setErrorShortMessage(String error);

    String getErrorDescription();
    void setErrorDescription(String error);

    Map<String, Object> getHeaders();
    void setHeaders(Map<String, Object> headers);

    String getMethod();

    NoBodyReason getNoBodyReason();

    Integer getResponseCode();

    NetworkEventType getEventType();

    NetworkEvent.WebSocketEventType getWebSocketEventType();
}
