package com.jalvibex.library.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;
import com.jalvibex.library.hiding.WebHider;
import com.jalvibex.library.events.ActivityLifecycleListener;
import com.jalvibex.library.network.ajax.AjaxEventBridge;
import com.jalvibex.library.util.JalvibexLogger;

public class WebViewHooks {
    private static final String logTag = WebViewHooks.class.getSimpleName();

    /**
     * reliable is false when the current client could not be read, so replacing it might drop the
     * app's own client.
     */
    private static class ClientState {
        public WebViewClient client;
        public boolean reliable;

        public ClientState(WebViewClient client, boolean reliable) {
            this.client = client;
            this.reliable = reliable;
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void attach(WebView webView, final WebHider hider) {
        // The injected scripts and bridges need JavaScript, so it is enabled on every attached
        // view.
        webView.getSettings().setJavaScriptEnabled(true);

        final ClientState state = resolveClientState(webView);
        // Nothing is installed when the current client is unknown, to avoid replacing it blindly.
        if (!state.reliable) {
            return;
        }

        // Removed first so repeated attach calls leave one bridge per name.
        webView.removeJavascriptInterface("JalvibexJsListener");
        webView.addJavascriptInterface(hider.getWebListener(), "JalvibexJsListener");

        webView.removeJavascriptInterface("JalvibexNetworkJsListener");
        webView.addJavascriptInterface(new AjaxEventBridge(), "JalvibexNetworkJsListener");

        final JalvibexWebViewClient jalvibexWebViewClient;

        // Already wrapped: reuse it and only update the listeners, so wrapping never nests.
        if (state.client instanceof JalvibexWebViewClient) {
            jalvibexWebViewClient = (JalvibexWebViewClient) state.client;
        } else {
            jalvibexWebViewClient = new JalvibexWebViewClient(state.client);
            webView.addJavascriptInterface(new ExistJsBridge(jalvibexWebViewClient.getExistListener()), "JalvibexExistListener");
            installClient(webView, jalvibexWebViewClient);
            // A page already fully loaded gets no further onPageFinished, so injection is
            // triggered now.
            if (webView.getProgress() == 100 && webView.getUrl() != null) {
                jalvibexWebViewClient.checkJalvibexExist(webView);
            }
        }

        jalvibexWebViewClient.setScaleListener(hider.getScrollListener());
        jalvibexWebViewClient.setPageListener(hider.getTouchListener());
    }

    private final ActivityLifecycleListener activityCallbacks = new ActivityLifecycleListener() {
        @Override
        public void onActivityStarted(Activity activity) {
            View decorView = activity.getWindow().getDecorView();

            if (decorView instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) decorView;
                hookViewGroup(root);
            }
        }
    };

    public ActivityLifecycleListener getActivityCallbacks() {
        return activityCallbacks;
    }

    public static boolean isHooked(WebView webView) {
        final ClientState clientState = resolveClientState(webView);
        return clientState.client instanceof JalvibexWebViewClient;
    }

    private static void installClient(WebView webView, WebViewClient client) {
        boolean installed = false;
        // Subclasses are set through the provider, bypassing any overridden setWebViewClient;
        // plain WebView uses the public setter.
        if (!WebView.class.equals(webView.getClass())) {
            try {
                if (WebViewReflection.getHookableWebViewClass().isInstance(webView)) {
                    WebViewReflection.getEnsureProviderMethod().invoke(webView);
                    final Object provider = WebViewReflection.getProviderField().get(webView);
                    WebViewReflection.getSetWebViewClientMethod(provider.getClass()).invoke(provider, client);
                    installed = true;
                }
            } catch (Exception e) {
                // Do nothing special
            }
        }
        if (!installed) {
            webView.setWebViewClient(client);
        }
    }

    private static ClientState resolveClientState(WebView webView) {
        // From API 26 the client can be read with the public getter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ClientState(webView.getWebViewClient(), true);
        }
        boolean reliable = true;
        try {
            final Object provider = WebViewReflection.getProviderField().get(webView);
            final String providerClazzName = provider.getClass().getName();
            if (WebViewReflection.isChromiumProvider(providerClazzName)) {
                Object resultValue = null;
                try {
                    final Object viewBridge = WebViewReflection.getClientAdapterField(provider.getClass()).get(provider);
                    resultValue = WebViewReflection.getWebViewClientField(viewBridge.getClass()).get(viewBridge);
                } catch (NoSuchFieldException e) {
                    JalvibexLogger.logError(logTag, "Failed to get WebClient field from WebView provider.", e);
                    // Fallback for provider builds that lack the adapter field but have a getter.
                    resultValue = provider.getClass().getMethod("getWebViewClient").invoke(provider);
                }
                if (resultValue instanceof WebViewClient) {
                    return new ClientState((WebViewClient) resultValue, true);
                } else if (resultValue != null) {
                    JalvibexLogger.logWarning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                    reliable = false;
                }
            } else if (WebViewReflection.isClassicProvider(providerClazzName)) {
                final Object callbackProxyValue = WebViewReflection.getCallbackProxyField(provider.getClass()).get(provider);
                if (callbackProxyValue == null) {
                    JalvibexLogger.logWarning(logTag, "callbackProxyValue is null.");
                    reliable = false;
                } else {
                    final Object resultValue = WebViewReflection.getWebViewClientField(callbackProxyValue.getClass()).get(callbackProxyValue);
                    if (resultValue instanceof WebViewClient) {
                        return new ClientState((WebViewClient) resultValue, true);
                    } else if (resultValue != null) {
                        JalvibexLogger.logWarning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                        reliable = false;
                    }
                }
            } else {
                JalvibexLogger.logWarning(logTag, "Unknown WebView provider type found: " + providerClazzName);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "getWebViewClient() method failed.", e);
            reliable = false;
        }
        return new ClientState(null, reliable);
    }

    private static ViewGroup.OnHierarchyChangeListener getHierarchyListener(ViewGroup root) {
        try {
            final Object value = WebViewReflection.getHierarchyListenerField().get(root);
            if (value instanceof ViewGroup.OnHierarchyChangeListener) {
                return (ViewGroup.OnHierarchyChangeListener) value;
            } else if (value != null) {
                JalvibexLogger.logWarning(logTag, "resultValue has type: " + value.getClass().getName());
            }
        } catch (Exception e) {
            JalvibexLogger.logError(logTag, "getOnHierarchyChangeListener() method failed.", e);
        }
        return null;
    }

    private static void hookViewGroup(ViewGroup root) {
        final ViewGroup.OnHierarchyChangeListener original = getHierarchyListener(root);
        // Skips installing a second wrapper when this group is already hooked, though its children
        // are still scanned.
        if (!(original instanceof ChildChangeListener)) {
            root.setOnHierarchyChangeListener(new ChildChangeListener(original) {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    try {
                        super.onChildViewAdded(parent, child);
                        InputHistory stateMonitor = SessionManager.getInstance().getStateMonitor();
                        Package childPkg = child.getClass().getPackage();
                        if (child instanceof WebView) {
                            stateMonitor.addWebView((WebView) child);
                        } else if (isWhitelistedPackage(childPkg)) {
                            stateMonitor.addHiddenView(child, true);
                        } else if (child instanceof ViewGroup) {
                            hookViewGroup((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLogger.logError(logTag, "Failed to handle ChildViewAdded event", e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    try {
                        super.onChildViewRemoved(parent, child);
                        if (child instanceof ViewGroup) {
                            unhookViewGroup((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLogger.logError(logTag, "Failed to handle ChildViewRemoved event", e);
                    }
                }
            });
        }
        // Manually hook children
        final InputHistory stateMonitor = SessionManager.getInstance().getStateMonitor();
        for (int i = 0; i < root.getChildCount(); i++) {
            final View view = root.getChildAt(i);
            if (view != null) {
                final Package pkg = view.getClass().getPackage();
                if (view instanceof WebView) {
                    stateMonitor.addWebView((WebView) view);
                } else if (isWhitelistedPackage(pkg)) {
                    stateMonitor.addHiddenView(view, true);
                } else if (view instanceof ViewGroup) {
                    hookViewGroup((ViewGroup) view);
                }
            }
        }
    }

    public static boolean isWhitelistedPackage(Package pkg) {
        if (pkg == null) {
            return false;
        }

        return pkg.getName().startsWith("com.stripe.android.view") || pkg.getName().startsWith("com.braintreepayments");

    }

    /**
     * Restores each group's original listener, recursively, when it leaves the hierarchy.
     */
    private static void unhookViewGroup(ViewGroup root) {
        final ViewGroup.OnHierarchyChangeListener original = getHierarchyListener(root);
        if (original instanceof ChildChangeListener) {
            root.setOnHierarchyChangeListener(((ChildChangeListener) original).getWrapped());
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            final View view = root.getChildAt(i);
            if (view instanceof ViewGroup) {
                unhookViewGroup((ViewGroup) view);
            }
        }
    }
}
