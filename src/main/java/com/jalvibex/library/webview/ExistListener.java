package com.jalvibex.library.webview;

/**
 * Receives whether the page already holds the injected scripts.
 */
interface ExistListener {
    void onExistResult(boolean value);
}
