/*
 * Receives AJAX event JSON from page JavaScript through a WebView JavaScript interface, parses it,
 * and posts it to NetworkMonitor; input that fails to parse is dropped.
 */
package com.jalvibex.library.network.ajax;

import android.webkit.JavascriptInterface;

import com.jalvibex.library.network.NetworkMonitor;

public class AjaxEventBridge {

    private static final String sLogTag = AjaxEventBridge.class.getSimpleName();

    @JavascriptInterface
    public void onAjaxNetworkEvent(String eventData) {
        AjaxNetworkEvent event = AjaxNetworkEvent.fromJsonString(eventData);
        if (event != null) {
            NetworkMonitor.getInstance().postAjaxEvent(event);
        }
    }
}
