package com.jalvibex.library.webview;

import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.CoveredRect;
import com.jalvibex.library.network.CaptureTestSupport;
import com.jalvibex.library.network.ajax.AjaxEventBridge;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static com.jalvibex.library.network.CaptureTestSupport.eventsFor;
import static com.jalvibex.library.network.CaptureTestSupport.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web view added to the app's screen is hooked: its page load becomes network events, and the
 * messages of the injected scripts become an AJAX event and a hidden rectangle. Robolectric runs no
 * JavaScript, so the test answers for the page and sends what the scripts would.
 */
public class WebViewCaptureTest extends LaunchedSdk {
    private static final String PAGE = "https://shop.example/checkout";
    private static final String API = "https://shop.example/api/cart";

    @BeforeClass
    public static void noVideo() {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
    }

    @Test
    public void pageLoadAjaxAndHiddenElementsAreCaptured() throws Exception {
        ExampleActivity activity = Start.openExampleScreen();
        WebView webView = new WebView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(webView, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's WebView ignores layout (no web engine): place it by hand.
        webView.setLeft(0);
        webView.setTop(0);
        webView.setRight(200);
        webView.setBottom(100);

        ShadowWebView page = shadowOf(webView);
        page.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // The page answers that the scripts are not there yet, and they are injected.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script.contains("JalvibexNetworkJsListener") && script.contains("updateCurrentHiddenViews"));

        AjaxEventBridge ajax = (AjaxEventBridge) page.getJavascriptInterface("JalvibexNetworkJsListener");
        ajax.onAjaxNetworkEvent("{\"uuid\":\"a1\",\"type\":\"req\",\"method\":\"POST\",\"url\":\"" + API
                + "\",\"requestHeaders\":{\"Content-Type\":\"application/json\"},\"requestData\":\"{\\\"item\\\":7}\"}");
        ajax.onAjaxNetworkEvent("{\"uuid\":\"a1\",\"type\":\"resp\",\"method\":\"POST\",\"url\":\"" + API
                + "\",\"status\":201,\"responseHeaders\":\"Content-Type: application/json\\r\\n\",\"responseData\":\"{\\\"items\\\":1}\"}");
        ViewJsCallbacks views = (ViewJsCallbacks) page.getJavascriptInterface("JalvibexJsListener");
        views.onViewsUpdated("[{\"type\":\"input\",\"rect\":{\"left\":10,\"top\":20,\"right\":90,\"bottom\":40}}]");

        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        long now = System.currentTimeMillis();
        int orientation = SessionManager.getInstance().getDeviceInfo().getOrientation(activity);
        List<Rect> hidden = new ArrayList<>();
        for (CoveredRect rect : SessionManager.getInstance().getStateMonitor().getCoverage(now - 150, now, orientation, true).rects) {
            hidden.add(rect.value);
        }
        assertTrue(hidden.toString(), hidden.contains(new Rect(location[0] + 10, location[1] + 20, location[0] + 90, location[1] + 40)));

        JSONObject export = CaptureTestSupport.uploadAndRead(server, "events.network.json");
        List<JSONObject> pageEvents = eventsFor(export, PAGE);
        assertNotNull(ofType(pageEvents, "before"));
        assertEquals(200, ofType(pageEvents, "complete").getInt("status"));
        List<JSONObject> ajaxEvents = eventsFor(export, API);
        assertEquals("{\"item\":7}", ofType(ajaxEvents, "before").getJSONObject("custom").getString("body"));
        JSONObject complete = ofType(ajaxEvents, "complete");
        assertEquals(201, complete.getInt("status"));
        assertEquals("{\"items\":1}", complete.getJSONObject("custom").getString("body"));
        assertEquals("application/json", complete.getJSONObject("custom").getJSONObject("headers").getString("Content-Type"));
    }
}
