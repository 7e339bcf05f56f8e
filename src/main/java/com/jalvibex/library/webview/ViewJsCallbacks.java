package com.jalvibex.library.webview;

import android.webkit.JavascriptInterface;

/**
 * JavaScript callbacks that are accepted and ignored.
 */
public class ViewJsCallbacks {
    private static final String logTag = ViewJsCallbacks.class.getSimpleName();

    @JavascriptInterface
    public void onViewsUpdated(String viewsString) {
        // No-op
    }

    @JavascriptInterface
    public void onFocusChanged(String viewsString) {
        // No-op
    }
}
