package com.jalvibex.library.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.network.NetworkMonitor;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Wraps the app's own client and forwards every callback to it, or to the default behaviour when
 * there is none, adding load reporting and script injection around the calls.
 */
class JalvibexWebViewClient extends WebViewClient {
    private static final String logTag = JalvibexWebViewClient.class.getSimpleName();

    private WebViewClient delegate;
    private PageEventListener pageListener;
    private ScaleListener scaleListener;
    private String scriptCache;

    /**
     * Written from the main thread and read from the executor thread in the exist listener, hence
     * volatile; weak so the client does not keep the view alive.
     */
    private volatile WeakReference<WebView> webViewRef;
    /**
     * Id shared by the start, complete and error events of one page load; cleared once the load is
     * reported as finished or failed.
     */
    private String requestId;

    JalvibexWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }

    void setScaleListener(ScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    void setPageListener(PageEventListener pageListener) {
        this.pageListener = pageListener;
    }

    ExistListener getExistListener() {
        return this.existListener;
    }

    /**
     * Injects the hidden-view and AJAX interceptor scripts if the page does not have them yet,
     * otherwise refreshes the hidden views.
     */
    void checkJalvibexExist(final WebView view) {
        // From API 19 the page is queried directly through evaluateJavascript; older versions must
        // go through loadUrl and the ExistJsBridge round trip.
        if (Build.VERSION.SDK_INT >= 19) {
            view.evaluateJavascript("(function() { return window.jalvibexIsExist; })()", new ValueCallback<String>() {
                @RequiresApi(api = 19)
                @Override
                public void onReceiveValue(String s) {
                    handleResult(s);
                }

                @RequiresApi(api = 19)
                public void handleResult(String result) {
                    // evaluateJavascript returns the JSON text "null" when window.jalvibexIsExist is
                    // undefined, meaning the scripts are not on this page yet.
                    if ("null".equalsIgnoreCase(result)) {
                        String scr = buildInjectScript(true);
                        // The script can be null if the raw resources failed to load, and then
                        // nothing is injected.
                        if (scr == null) {
                            return;
                        }
                        view.evaluateJavascript(scr, null);
                    } else {
                        String scr = "(function() { window.jalvibex.updateCurrentHiddenViews(); })()";
                        view.evaluateJavascript(scr, null);
                    }
                }
            });
        } else {
            // On the older path only the AJAX capture script is sent, so there is nothing to do
            // when AJAX capture is off.
            if(!SessionManager.getInstance().getReportConfig().isNetworkEnabled()){
                return;
            }
            // Stored so the exist listener, which runs later on the executor, can reach the view
            // to inject the script.
            webViewRef = new WeakReference<>(view);
            view.loadUrl("javascript: if (window.JalvibexExistListener) {\n" +
                    "window.JalvibexExistListener.onJalvibexExist(window.jalvibexIsExist != null); }");
        }
    }

    /**
     * Action:
     * - finish page load
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Complete is posted only if a start was seen and no error ended the load, so each request
        // id is completed at most once.
        if (requestId != null) {
            NetworkMonitor.getInstance().postWebViewLoadEvent(NetworkEventType.Complete, url, requestId);
            requestId = null;
        }
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }
        if (pageListener != null) {
            pageListener.onPageFinished();
        }
        // Runs after the delegate so injection happens on the finished page on every load.
        checkJalvibexExist(view);
    }

    /**
     * Method: open URLs in external browser
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (handleExternalUrl(view, url)) {
            return true;
        }
        return delegate == null ? super.shouldOverrideUrlLoading(view, url) : delegate.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Method: open URLs in external browser
     */
    @RequiresApi(api = 24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (handleExternalUrl(view, request.getUrl().toString())) {
            return true;
        }
        return delegate == null ? super.shouldOverrideUrlLoading(view, request) : delegate.shouldOverrideUrlLoading(view, request);
    }

    private boolean handleExternalUrl(WebView view, String url) {
        // External handling only applies when the wrapped client is exactly the base
        // WebViewClient; a null delegate or any subclass keeps its own routing.
        if (delegate == null || delegate.getClass() != WebViewClient.class) {
            return false;
        }
        if (url == null) {
            return false;
        }
        // Launch another Activity that handles the URL
        Intent intent;
        try {
            // intent: URIs are parsed into their embedded intent; other schemes become a VIEW
            // intent for the URL.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w(logTag, "Bad URI " + url + ": " + ex.getMessage());
            return false;
        }
        // Restricts the launch to browsable activities and clears any explicit component or
        // selector from the URI, so the page cannot pick a specific activity.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        // Tags the intent with this app's package so a browser can reuse the same tab for this
        // app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
        try {
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.w(logTag, "No application can handle " + url);
            return false;
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "Failed to start activity.", e);
        }
        // Reached only after an unexpected failure to start the activity; the WebView then loads
        // the URL itself.
        return false;
    }

    /**
     * Action:
     * - start page load
     * - report the load start under a new request id
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start begins a new request id, replacing one left over from an unfinished
        // load.
        newRequestId();
        NetworkMonitor.getInstance().postWebViewLoadEvent(NetworkEventType.Before, url, requestId);
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }
        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return delegate == null ? super.shouldInterceptRequest(view, url) : delegate.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return delegate == null ? super.shouldInterceptRequest(view, request) : delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From API 23 errors are reported by the WebResourceRequest overload, so reporting here
        // only on older versions avoids posting each error twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An error can arrive with no preceding start, so an id is made to keep the event
            // reportable.
            if (requestId == null) {
                newRequestId();
            }
            NetworkMonitor.getInstance().postWebViewError(errorCode, description, failingUrl, requestId);
            // Cleared so the following onPageFinished does not also post a Complete event for the
            // failed load.
            requestId = null;
            if (pageListener != null) {
                pageListener.onReceivedError();
            }
        }
        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The error is posted before the delegate runs and the listener is told after, matching
        // the order on the older path's report.
        if (requestId == null) {
            newRequestId();
        }
        NetworkMonitor.getInstance().postWebViewResourceError(request, error, requestId);
        requestId = null;
        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }
        if (pageListener != null) {
            pageListener.onReceivedError();
        }
    }

    /**
     * Action:
     * - notify error
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }
        if (pageListener != null) {
            pageListener.onReceivedError();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return delegate == null ? super.shouldOverrideKeyEvent(view, event) : delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
        if (scaleListener != null) {
            scaleListener.onScaleChanged(oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Built once and cached; later calls return the cached script whatever flag they pass, so the
     * first caller fixes its form.
     */
    @Nullable
    private String buildInjectScript(boolean buildForEvaluate) {
        if (scriptCache == null) {
            try {
                StringBuilder src = new StringBuilder();
                src.append("var MAX_BODY_DATA_LENGTH = ").append(
                        SessionManager.getInstance().getMaxDataSize()
                ).append("; ");
                src.append("var jalvibexIsDebug").append(" = ").append(false).append("; ");
                // This marker is what checkJalvibexExist reads to tell that the scripts are already
                // on the page.
                src.append("window.jalvibexIsExist").append(" = ").append(1).append("; ");

                if(SessionManager.getInstance().getReportConfig().isNetworkEnabled()) {
                    appendRawResource(R.raw.jalvibex_inject_ajax, src);
                }

                if(buildForEvaluate){
                    appendRawResource(R.raw.jalvibex_inject_hidden_view, src);
                    // MessageFormat treats single quotes as escapes, so '{' and '}' give literal
                    // braces around the script body.
                    scriptCache = MessageFormat.format("(function() '{' {0}'}')()", src.toString());
                }else {
                    // The loadUrl form carries no hidden-view script, only the settings and the
                    // optional AJAX capture.
                    scriptCache = MessageFormat.format("javascript: {0}", src.toString());
                }
            } catch (IOException e) {
                JalvibexLogger.logError(logTag, "Failed to load jalvibex_inject_hidden_view", e);
            }
        }
        return scriptCache;
    }

    private void appendRawResource(int resId, StringBuilder dest) throws IOException {
        String lines = IOUtils.toString(
                SessionManager.getInstance().getApplication().getResources().openRawResource(resId),
                Charset.defaultCharset()
        );

        // Lines are joined with spaces, so a comment running to line end would swallow the code
        // after it; lines starting with // are dropped for that reason.
        for (String line : lines.replace("\r\n", "\n").split("\n")) {
            // Only lines whose first characters are // are dropped; indented comments and trailing
            // comments are kept.
            if (!line.startsWith("//")) {
                dest.append(line).append(' ');
            }
        }
    }

    private final ExistListener existListener = new ExistListener() {
        @Override
        public void onExistResult(boolean value) {
            // Injects only when the page reported the scripts absent.
            if (!value) {
                // webViewRef is set only on the pre-19 path, which is the only path that triggers
                // this listener.
                WebView webView = webViewRef.get();
                if (webView != null)
                    webView.loadUrl(buildInjectScript(false));
            }
        }
    };

    private void newRequestId() {
        requestId = UUID.randomUUID().toString();
    }
}
