package com.jalvibex.library.webview;

/**
 * Page load callbacks forwarded from JalvibexWebViewClient after its delegate runs.
 */
public interface PageEventListener {
    void onPageStarted();

    void onReceivedError();

    void onPageFinished();
}
