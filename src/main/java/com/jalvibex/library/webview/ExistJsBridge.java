package com.jalvibex.library.webview;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.jalvibex.library.util.BackgroundExecutor;

class ExistJsBridge {

    private final ExistListener listener;

    ExistJsBridge(@NonNull ExistListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onJalvibexExist(final String exist) {
        // JavaScript calls arrive on a WebView binder thread, so the listener is run on the
        // background executor instead of that thread.
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Only the text "true", in any case, counts as present; null or any other value
                // reports absent.
                listener.onExistResult("true".equalsIgnoreCase(exist));
            }
        });
    }
}
