/*
 * Adapts a NetworkEvent to the JalvibexNetworkEvent interface by reading and writing its fields
 * directly, so every setter changes the wrapped event in place. Body, error description and
 * headers live in the event's NetworkEventGeneralCustom part, and so does the no-body reason.
 * Getters return null when that part is absent, and setters create it on first use. The stored
 * strings for event type and no-body reason are turned into enums only when read.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.Map;

public class JalvibexNetworkEventImpl implements JalvibexNetworkEvent {

    /**
     * Shared with whoever built this wrapper; getEvent hands back the same instance with any edits
     * applied.
     */
    private final NetworkEvent mEvent;

    public JalvibexNetworkEventImpl(NetworkEvent networkEvent) {
        mEvent = networkEvent;
    }

    public NetworkEvent getEvent() {
        return mEvent;
    }

    @Override
    public String getUrl() {
        return mEvent.url;
    }

    @Override
    public void setUrl(String url) {
        mEvent.url = url;
    }

    @Override
    public String getBody() {
        return mEvent.custom == null ? null : mEvent.custom.body;
    }

    @Override
    public void setBody(String body) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }
        mEvent.custom.body = body;
    }

    @Override
    public String getErrorShortMessage() {
        return mEvent.error;
    }

    @Override
    public void setErrorShortMessage(String error) {
        mEvent.error = error;
    }

    @Override
    public String getErrorDescription() {
        // Returns the stored error's toString form, so a non-String error, such as one parsed from
        // JSON, comes back as text.
        if (mEvent.custom != null && mEvent.custom.getError() != null) {
            return mEvent.custom.getError().toString();
        }
        return null;
    }

    @Override
    public void setErrorDescription(String error) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }
        mEvent.custom.setError(error);
    }

    @Override
    public Map<String, Object> getHeaders() {
        return mEvent.custom == null ? null : mEvent.custom.headers;
    }

    @Override
    public void setHeaders(Map<String, Object> headers) {
        if (mEvent.custom == null) {
            mEvent.custom = new NetworkEventGeneralCustom();
        }
        mEvent.custom.headers = headers;
    }

    @Override
    public String getMethod() {
        return mEvent.method;
    }

    @Override
    public NoBodyReason getNoBodyReason() {
        // Also null when the stored string matches no constant; a stored "cant_read_data" comes
        // back as CantReadData.
        return mEvent.custom != null && mEvent.custom.no_body_reason != null
                ? NoBodyReason.getByString(mEvent.custom.no_body_reason) : null;
    }

    @Override
    public Integer getResponseCode() {
        // Status is reported only for "complete" events; for example, a "redirect" event returns
        // null even when status is set.
        return NetworkEventType.Complete.toString().equals(mEvent.type) ? mEvent.status : null;
    }

    @Override
    public NetworkEventType getEventType() {
        return mEvent.type == null ? null : NetworkEventType.getByString(mEvent.type);
    }

    @Override
    public NetworkEvent.WebSocketEventType getWebSocketEventType() {
        return mEvent.event;
    }
}
