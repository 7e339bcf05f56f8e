/*
 * Routes network activity into the session's event recorder. enable() reads the platform's default
 * http and https handlers from java.net.URL by reflection. It then installs this object as the
 * process-wide URL stream handler factory, so http/https URLs get a WrappingStreamHandler built on
 * those handlers. The post methods other than postEvent pass notifications from URL connections,
 * OkHttp 2 and 3, WebViews and ajax sources to a matching recorder. They do so only when a report
 * config exists with network capture on, and they log failures instead of throwing. postEvent
 * sends a finished NetworkEvent through the optional filter or straight to the recorder.
 */
package com.jalvibex.library.network;

import android.support.annotation.RequiresApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.events.TraceEventProvider;
import com.jalvibex.library.network.ajax.AjaxNetworkEvent;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * This class is used to track network events and convert them to application events.
 *
 * It installs itself via URL.setURLStreamHandlerFactory to intercept the http and https protocols.
 */
public class NetworkMonitor implements TraceEventProvider, URLStreamHandlerFactory {

    /**
     * Lazily created by getInstance; the null check outside the synchronized block skips locking
     * once the instance exists.
     */
    private static NetworkMonitor instance = null;
    /**
     * Set by enable() whether or not the factory was installed, so a later enable() never retries
     * the lookup or calls URL.setURLStreamHandlerFactory again, which the JDK rejects with an
     * Error once a factory is set.
     */
    private boolean enabled = false;
    /**
     * Platform default handlers captured before the factory is installed; they stay null if the
     * reflective read fails.
     */
    private URLStreamHandler httpHandler;
    private URLStreamHandler httpsHandler;
    /**
     * Guarded by lock; read once per event in postEvent.
     */
    private NetworkEventFilter filter;

    private static final String TAG = NetworkMonitor.class.getSimpleName();

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void enable() {
        // Keeps the one-shot factory installation from being attempted twice.
        if (enabled) {
            return;
        }

        // Building these URLs opens no connection; they only serve to read off each scheme's
        // default handler. This must happen before setURLStreamHandlerFactory, after which URLs
        // would resolve their handler through this factory instead.
        httpHandler = getStandardUrlStreamHandler("http://www.google.com");
        httpsHandler = getStandardUrlStreamHandler("https://www.google.com");

        // If either lookup returned null the factory is not installed and http/https URLs keep
        // their platform handlers, yet enabled still becomes true.
        if (httpHandler != null && httpsHandler != null) {
            URL.setURLStreamHandlerFactory(this);
        }

        enabled = true;
    }

    public void setFilter(NetworkEventFilter value) {
        // Takes the same lock postEvent uses to snapshot the field.
        synchronized (lock) {
            filter = value;
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    @Override
    public void disable() {

    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // The match ignores case, so "HTTP" and "https" both qualify. Returning null for any other
        // protocol makes URL fall back to its own handler lookup. Each call builds a new wrapper
        // given both saved handlers, https first.
        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
            return new WrappingStreamHandler(httpsHandler, httpHandler);
        } else {
            return null;
        }
    }

    public void postWebViewLoadEvent(NetworkEventType eventType, String url, String requestId) {
        // Without a report config nothing is reported; the early return also keeps
        // isNetworkEnabled() from being called on a null config.
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            // The config is fetched again here, so events are dropped whenever network capture is
            // off in the current config.
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                webViewReporter.reportEvent(eventType, url, requestId);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postWebViewLoadEvent() method failed", e);
        }
    }

    public void postWebViewError(int errorCode, String description, String url, String requestId) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                webViewReporter.reportErrorCode(errorCode, description, url, requestId);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postWebViewError() method failed", e);
        }
    }

    /**
     * Callers must run on API 23 or later, as the annotation declares, since this takes
     * WebResourceRequest and WebResourceError objects.
     */
    @RequiresApi(23)
    public void postWebViewResourceError(WebResourceRequest request, WebResourceError webResourceError, String requestId) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                webViewReporter.reportWebResourceError(request, webResourceError, requestId);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postWebViewError() method failed", e);
        }
    }

    public void postAjaxEvent(AjaxNetworkEvent ajaxNetworkEvent) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                ajaxRecorder.handleEvent(ajaxNetworkEvent);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postAjaxEvent() method failed", e);
        }
    }

    /**
     * Package-private, like the URL connection and OkHttp hooks below, which share the same config
     * gate and error handling as the WebView methods.
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo bufferedResponse, String uuid) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                urlConnectionRecorder.sendInputStreamClosedEvent(connection, bufferedResponse, uuid);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postInputStreamClosedEvent() method failed", e);
        }
    }

    /**
     * exception is passed through to the recorder together with whatever response was buffered.
     */
    void postCompleteEvent(HttpURLConnection connection, BufferInfo bufferedResponse, Exception exception, String uuid) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                urlConnectionRecorder.sendResponseEvent(connection, bufferedResponse, exception, uuid);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postCompleteEvent() method failed", e);
        }
    }

    /**
     * The OkHttp 3 and OkHttp 2 hooks both go to okHttpRecorder, through separate methods because
     * the two libraries have different Chain and Response types.
     */
    void postOkHttp3CompleteEvent(Interceptor.Chain chain, Response response, String uuid, Exception exception) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                okHttpRecorder.reportResponse(chain, response, uuid, exception);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postCompleteEvent() method failed", e);
        }
    }

    void postOkHttp2CompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String uuid, Exception exception) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                okHttpRecorder.reportOkHttp2Response(chain, response, uuid, exception);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postCompleteEvent() method failed", e);
        }
    }

    void postBeforeEvent(HttpURLConnection connection, String uuid) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                urlConnectionRecorder.sendBeforeEvent(connection, uuid);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postBeforeEvent() method failed", e);
        }
    }

    void postOkHttp2BeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String uuid) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                okHttpRecorder.reportOkHttp2BeforeRequest(chain, uuid);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postBeforeEvent() method failed", e);
        }
    }

    void postOkHttp3BeforeEvent(Interceptor.Chain chain, String uuid) {
        if (SessionManager.getInstance().getReportConfig() == null) {
            return;
        }
        try {
            if (SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                okHttpRecorder.reportBeforeRequest(chain, uuid);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "postBeforeEvent() method failed", e);
        }
    }

    /**
     * Unlike the post methods above, this one checks no report config and catches nothing, so
     * exceptions from the filter or recorder reach its caller.
     */
    void postEvent(NetworkEvent networkEvent) {
        NetworkEventFilter filterCopy;
        // Copying the field under the lock lets the filter run outside it, so a slow filter never
        // blocks setFilter.
        synchronized (lock) {
            filterCopy = filter;
        }
        if (filterCopy != null) {
            // The filter decides what reaches the recorder; only events it hands back as
            // JalvibexNetworkEventImpl are recorded by the listener.
            filterCopy.filter(new JalvibexNetworkEventImpl(networkEvent), eventListener);
        } else {
            // With no filter set, every event is recorded unchanged.
            SessionManager.getInstance().getEventRecorder().addNetworkEvent(networkEvent);
        }
    }

    // Reads the platform's default handler from URL's private field; the field name depends on the API level.
    private URLStreamHandler getStandardUrlStreamHandler(String url) {
        String handlerField;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            handlerField = "handler";
        } else {
            handlerField = "streamHandler";
        }

        try {
            // The URL constructor resolves and stores the handler for its scheme, which the
            // reflected field then returns. Any failure, such as a missing field or denied access,
            // is logged and yields null.
            URL u = new URL(url);
            // URL is a final class, so u.getClass() is URL itself and getDeclaredField sees its
            // private fields.
            Field defaultHandlerField = u.getClass().getDeclaredField(handlerField);
            defaultHandlerField.setAccessible(true);
            return (URLStreamHandler) defaultHandlerField.get(u);
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to get standard URLStreamHandler for " + url, e);
        }
        return null;
    }

    /**
     * Receives what the filter passes on. Anything that is not a JalvibexNetworkEventImpl is
     * ignored, since only that type is unwrapped to the underlying NetworkEvent here.
     */
    private final NetworkEventListener eventListener = new NetworkEventListener() {
        @Override
        public void onEvent(JalvibexNetworkEvent networkEvent) {
            if (networkEvent instanceof JalvibexNetworkEventImpl) {
                SessionManager.getInstance().getEventRecorder().addNetworkEvent(((JalvibexNetworkEventImpl) networkEvent).getEvent());
            }
        }
    };

    /**
     * Shared by the OkHttp 2 and OkHttp 3 hooks.
     */
    private final NetworkEventBuilder okHttpRecorder = new NetworkEventBuilder();

    /**
     * Shared by postBeforeEvent, postCompleteEvent and postInputStreamClosedEvent.
     */
    private final HttpEventRecorder urlConnectionRecorder = new HttpEventRecorder();

    private final AjaxNetworkReporter ajaxRecorder = new AjaxNetworkReporter();

    private final WebViewLoadReporter webViewReporter = new WebViewLoadReporter();

    /**
     * Guards only the filter field. Field initializers run in the constructor, so it exists before
     * any method can use it.
     */
    private final Object lock = new Object();
}
