package com.jalvibex.library.webview;

/**
 * Receives WebView zoom changes as old and new scale factors.
 */
public interface ScaleListener {
    void onScaleChanged(float oldScale, float newScale);
}
