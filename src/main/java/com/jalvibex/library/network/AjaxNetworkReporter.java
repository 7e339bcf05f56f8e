/*
 * Converts request and response notices from AJAX calls into NetworkEvent records posted to
 * NetworkMonitor. A notice of type "req" becomes a Before event, and one of type "resp" a Complete
 * or Errors event; both carry the call's uuid so they can be matched. Other types, and URLs for
 * which NetworkUtils.isNotDataUrl is false, are ignored. Each event carries a size taken from the
 * body string's length and a custom section holding headers plus either the body or the reason it
 * is left out.
 */
package com.jalvibex.library.network;

import android.text.format.DateUtils;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.network.ajax.AjaxNetworkEvent;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.StringUtils;

import java.util.HashMap;

public class AjaxNetworkReporter {

    private static final String TAG = AjaxNetworkReporter.class.getSimpleName();
    /**
     * Maps a uuid to the time its response was first reported; guarded by synchronizing on the map
     * itself.
     */
    private final HashMap<String, ObjectWithTimestamp<String>> reportedResponses = new HashMap<>();

    public void handleEvent(AjaxNetworkEvent event) {
        if (!NetworkUtils.isNotDataUrl(event.url))
            return;

        if ("req".equals(event.type)) {
            reportRequest(event);
        } else if ("resp".equals(event.type)) {
            reportResponse(event);
        }
    }

    private void reportRequest(AjaxNetworkEvent event) {
        NetworkEvent progressEvent = new NetworkEvent(event.uuid, NetworkEventType.Before.toString());
        progressEvent.url = event.url;
        // Size is the body's character count, not its encoded byte length; a null or empty body
        // gives 0.
        progressEvent.setSize(StringUtils.isNullOrEmpty(event.requestData) ? 0 : event.requestData.length());
        progressEvent.custom = buildRequestCustom(event);
        progressEvent.method = event.method;
        NetworkMonitor.getInstance().postEvent(progressEvent);
    }

    private void reportResponse(AjaxNetworkEvent event) {
        synchronized (reportedResponses) {
            // A second response with a known uuid is dropped and its entry removed, so a third one
            // would be reported again.
            if (reportedResponses.containsKey(event.uuid)) {
                reportedResponses.remove(event.uuid);
                return;
            } else {
                reportedResponses.put(event.uuid, new ObjectWithTimestamp<>(System.currentTimeMillis(), event.type));
                // Entries older than six hours are purged on each newly reported response, which
                // keeps the map bounded when no repeat arrives.
                ObjectWithTimestamp.removeOldValuesFromMap(reportedResponses, 6 * DateUtils.HOUR_IN_MILLIS);
            }
        }

        // A non-empty error string marks the call as failed whatever its status.
        NetworkEventType completionEventType = StringUtils.isNullOrEmpty(event.error) ? NetworkEventType.Complete : NetworkEventType.Errors;
        NetworkEvent completionEvent = new NetworkEvent(event.uuid, completionEventType.toString());
        completionEvent.setSize(StringUtils.isNullOrEmpty(event.responseData) ? 0 : event.responseData.length());
        completionEvent.url = event.url;
        completionEvent.custom = buildResponseCustom(event);
        completionEvent.status = event.status;
        completionEvent.error = event.error;
        completionEvent.method = event.method;
        NetworkMonitor.getInstance().postEvent(completionEvent);
    }

    private NetworkEventGeneralCustom buildRequestCustom(AjaxNetworkEvent event) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(event.requestHeaders);
        BodyInfo bodyInfo = buildBodyInfo(event.requestData, event.isLargeRequest);
        custom.setBodyInfo(bodyInfo);
        return custom;
    }

    private NetworkEventGeneralCustom buildResponseCustom(AjaxNetworkEvent event) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(event.getResponseHeaders());
        BodyInfo bodyInfo = buildBodyInfo(event.responseData, event.isLargeResponse);
        custom.setBodyInfo(bodyInfo);
        return custom;
    }

    /**
     * Chooses between the body and the reason it is absent. The large-body flag is checked first,
     * so a flagged body is never measured. A null or empty string gives None, and a string longer
     * than getMaxDataSize gives SizeTooLarge; e.g. with a maximum of 1000, a 1500-character body
     * is left out as SizeTooLarge.
     */
    private static BodyInfo buildBodyInfo(String data, boolean largeBody) {
        if (largeBody) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        } else if (StringUtils.isNullOrEmpty(data)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        } else if (data.length() > SessionManager.getInstance().getMaxDataSize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        } else {
            return BodyInfo.fromBody(data);
        }
    }
}
