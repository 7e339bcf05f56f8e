/*
 * Turns one WebSocket's lifecycle callbacks into NetworkEvent objects of type WebSocket and posts
 * each through NetworkMonitor.getInstance().postEvent. The URL is learned in onOpen and copied
 * onto later Message, Send and Close events. Sends that arrive before onOpen are held in events
 * and posted, with the URL filled in, once onOpen runs; events and connected are both guarded by
 * the events lock. Every callback catches Exception and OutOfMemoryError and only logs, so
 * reporting never throws back into the caller.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketEventReporter {
    private static final String logTag = WebSocketEventReporter.class.getSimpleName();

    private final List<NetworkEvent> events = new ArrayList<>();
    /**
     * volatile so the value written in onOpen is visible to callbacks running on other threads.
     */
    private volatile String url;
    /**
     * Read and written only while holding the events lock; stays false until onOpen.
     */
    private boolean connected;

    /**
     * Posts the Open event with status and response headers but no body, then drains queued sends
     * and sets connected in the same locked block, so no later send can be queued after the drain.
     * The drained events are posted outside the lock with their URL set to the one now known.
     */
    public void onOpen(String requestId, Response response) {
        try {
            NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            networkEvent.event = NetworkEvent.WebSocketEventType.Open;
            networkEvent.url = NetworkEventBuilder.getDecodedUrl(response.request());
            url = networkEvent.url;
            networkEvent.status = response.code();
            networkEvent.custom = buildCustom(response, false);
            NetworkMonitor.getInstance().postEvent(networkEvent);

            List<NetworkEvent> candidates = null;
            synchronized (events) {
                if (events.size() > 0) {
                    candidates = new ArrayList<>(events);
                    events.clear();
                }
                connected = true;
            }

            if (candidates != null) {
                for (NetworkEvent candidate : candidates) {
                    candidate.url = url;
                    NetworkMonitor.getInstance().postEvent(candidate);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(logTag, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Incoming messages are posted at once and never queued, carrying the URL known so far, which
     * is null before onOpen.
     */
    public void onMessage(String requestId, String msg) {
        try {
            NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            networkEvent.event = NetworkEvent.WebSocketEventType.Message;
            networkEvent.url = url;

            NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom();
            custom.body = msg;
            networkEvent.custom = custom;

            NetworkMonitor.getInstance().postEvent(networkEvent);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(logTag, "Failed to generate WebSocket event.", ex);
        }
    }

    public void onSend(String requestId, String msg) {
        try {
            NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            networkEvent.event = NetworkEvent.WebSocketEventType.Send;
            networkEvent.url = url;

            NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom();
            custom.body = msg;
            networkEvent.custom = custom;

            // Messages sent before the socket opens are held until onOpen
            boolean runImmediately = false;
            // Checking connected and enqueuing under one lock keeps a send from landing in the
            // list after onOpen has drained it.
            synchronized (events) {
                if (connected) {
                    runImmediately = true;
                } else {
                    events.add(networkEvent);
                }
            }

            if (runImmediately) {
                NetworkMonitor.getInstance().postEvent(networkEvent);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(logTag, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * With a response, the event gets status, URL, status message, headers and the captured
     * response body; without one it gets only an empty custom. The throwable's text is added as
     * the error in both cases.
     */
    public void onError(String requestId, Throwable t, Response response) {
        try {
            NetworkEvent currentEvent = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            currentEvent.event = NetworkEvent.WebSocketEventType.Error;

            if (response != null) {
                currentEvent.status = response.code();
                currentEvent.url = NetworkEventBuilder.getDecodedUrl(response.request());
                currentEvent.error = response.message();
                currentEvent.custom = buildCustom(response, true);
            } else {
                currentEvent.custom = new NetworkEventGeneralCustom();
            }

            currentEvent.custom.setError(IoUtils.fromExceptionToString(t));
            NetworkMonitor.getInstance().postEvent(currentEvent);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(logTag, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * The close code and reason go into the body as a JSON object, e.g. code 1000 and reason bye
     * give an object with those two keys; putOpt leaves reason out when it is null. If building
     * the JSON fails, the event is still posted, just without that body.
     */
    public void onClose(String requestId, int code, String reason) {
        try {
            NetworkEvent networkEvent = new NetworkEvent(requestId, NetworkEventType.WebSocket.toString());
            networkEvent.event = NetworkEvent.WebSocketEventType.Close;
            networkEvent.url = url;

            NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom();
            networkEvent.custom = custom;
            try {
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.putOpt("reason", reason);
                custom.body = object.toString();
            } catch (JSONException ex) {
                JalvibexLogger.logError(logTag, "Failed to convert WebSocket info to json.", ex);
            }

            NetworkMonitor.getInstance().postEvent(networkEvent);
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(logTag, "Failed to generate WebSocket event.", ex);
        }
    }

    /**
     * Headers are always copied; the body is read through NetworkEventBuilder.readResponseBody
     * only when readBody is true, which onError passes and onOpen does not.
     */
    private static NetworkEventGeneralCustom buildCustom(Response response, boolean readBody) {
        Map<String, Object> headers = NetworkEventBuilder.getHeaderMap(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);
        if (readBody) {
            custom.setBodyInfo(NetworkEventBuilder.readResponseBody(response));
        }
        return custom;
    }
}
