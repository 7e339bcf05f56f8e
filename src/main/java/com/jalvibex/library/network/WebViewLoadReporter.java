/*
 * Turns WebView load callbacks into NetworkEvent objects and posts each to the NetworkMonitor
 * singleton under a caller-supplied connection id. Every report method drops the event unless
 * NetworkUtils.isNotDataUrl accepts its url. reportEvent covers plain lifecycle events of a given
 * type, and reportErrorCode covers an integer error code with a description.
 * reportWebResourceError covers the API 23 request/error pair and delegates to buildErrorCustom
 * for the detailed custom payload.
 */
package com.jalvibex.library.network;

import android.support.annotation.RequiresApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.WebViewErrorInfo;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;

class WebViewLoadReporter {
    void reportEvent(NetworkEventType eventType, String url, String connectionId) {
        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }
        NetworkEvent networkEvent = new NetworkEvent(connectionId, eventType.toString());
        // The method is always recorded as GET, since callers pass no method here.
        networkEvent.method = "GET";
        networkEvent.url = url;
        // Only Complete events get a status; 200 is filled in because no status code is passed in,
        // and other types keep the default.
        if (eventType == NetworkEventType.Complete) {
            networkEvent.status = 200;
        }
        NetworkMonitor.getInstance().postEvent(networkEvent);
    }

    void reportErrorCode(int errorCode, String error, String url, String connectionId) {
        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }
        NetworkEvent networkEvent = new NetworkEvent(connectionId, NetworkEventType.Errors.toString());
        networkEvent.url = url;
        networkEvent.error = error;
        // The code goes into a one-entry map under "errorCode"; errorCode 5 becomes {errorCode=5}
        // as the custom error payload.
        networkEvent.custom = new NetworkEventGeneralCustom();
        HashMap<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("errorCode", errorCode);
        networkEvent.custom.setError(errorInfo);
        NetworkMonitor.getInstance().postEvent(networkEvent);
    }

    @RequiresApi(api = 23)
    void reportWebResourceError(WebResourceRequest request, WebResourceError error, String connectionId) {
        // Returns only when both are null; either one alone still produces an event with the
        // other's fields left unset.
        if (request == null && error == null) {
            return;
        }
        NetworkEvent networkEvent = new NetworkEvent(connectionId, NetworkEventType.Errors.toString());
        if (request != null) {
            networkEvent.method = request.getMethod();
        }
        if (request != null && request.getUrl() != null) {
            networkEvent.url = request.getUrl().toString();
        }
        // The url filter runs after extraction, so with a null request the url stays null and the
        // outcome depends on how isNotDataUrl treats null.
        if (!NetworkUtils.isNotDataUrl(networkEvent.url)) {
            return;
        }
        if (error != null && error.getDescription() != null) {
            networkEvent.error = error.getDescription().toString();
        }
        networkEvent.custom = buildErrorCustom(request, error);
        NetworkMonitor.getInstance().postEvent(networkEvent);
    }

    @RequiresApi(api = 23)
    private NetworkEventGeneralCustom buildErrorCustom(WebResourceRequest request, WebResourceError error) {
        WebViewErrorInfo webViewErrorInfo = new WebViewErrorInfo();
        webViewErrorInfo.Request = new WebViewErrorInfo.Request(request);
        webViewErrorInfo.Error = new WebViewErrorInfo.Error(error);
        // Request headers are attached only when a request exists, while the Request and Error
        // wrappers above receive the arguments even when null.
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(request == null ? null : request.getRequestHeaders());
        custom.setError(webViewErrorInfo);
        return custom;
    }
}
