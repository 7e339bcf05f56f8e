/*
 * Exposes static, public entry points that SDK-internal callers use to show or resume reports,
 * finish or upload send bundles, reach the server session, the create-session task and the
 * Retrofit instance, forward WebView and network events, and launch or stop recording. Each method
 * resolves the shared SessionManager or SendBundleManager singleton, or a static Jalvibex method,
 * at call time.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;

import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.JalvibexLogger;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import retrofit2.Retrofit;

/**
 * Static bridge that lets SDK-internal callers reach package-private entry points of Jalvibex,
 * SessionManager and SendBundleManager; every method only delegates.
 */
public class JalvibexInternalAdapter {

    private static final String sLogTag = JalvibexInternalAdapter.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    public static void showReportDialog(ReportType reportType) {
        Jalvibex.showReport(reportType);
    }

    public static void onFeedbackActivityClosed() {
        Jalvibex.resumePendingReport();
    }

    public static void onSendBundleActivityResult(boolean send, SendBundleInfo info) {
        Jalvibex.finishSend(send, info);
    }

    public static boolean onSendBundleActivityStarted(Context context) {
        return Jalvibex.hideNotification(context);
    }

    public static CreateSessionResponse getServerSession() {
        return SessionManager.getInstance().getSessionStore().getSession();
    }

    /**
     * Blocks the calling thread until the create-session task completes; a failure inside the task
     * comes back as ExecutionException.
     */
    public static void waitForCreateSessionTask() throws ExecutionException, InterruptedException {
        SendBundleManager.getInstance().getCreateSessionTask().get();
    }

    public static Retrofit getJalvibexRetrofit() {
        return SendBundleManager.getInstance().getRetrofit();
    }

    public static void throwException() {
        CrashTestHelper.throwTestCrash();
    }

    public static HashMap<String, Object> getLaunchOptions() {
        return SessionManager.getInstance().getOptions();
    }

    /**
     * The options map is passed on as given, with no copying or validation here.
     */
    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        Jalvibex.launchFromActivity(activity, appToken, options);
    }

    /**
     * The WebView callbacks hand their raw string payloads to the state monitor, which parses
     * them.
     */
    public static void onWebViewViewsUpdated(String elementsJson) {
        SessionManager.getInstance().getStateMonitor().updateViews(elementsJson);
    }

    public static void onWebViewFocusChanged(String type) {
        SessionManager.getInstance().getStateMonitor().onFocusChanged(type);
    }

    public static void onWebViewAjaxNetworkEvent(String eventInfo) {
        SessionManager.getInstance().getStateMonitor().onAjaxNetworkEvent(eventInfo);
    }

    /**
     * Wraps the exchange event in a NetworkEvent before the event recorder stores it.
     */
    public static void addNetworkEvent(ExchangeNetworkEvent event) {
        SessionManager.getInstance().getEventRecorder().addNetworkEvent(new NetworkEvent(event));
    }

    public static void logWarning(String tag, String warning, boolean relatedToFragment) {
        JalvibexLogger.logWarning(tag, warning);
    }

    public static void uploadNativeCrash(SendBundleInfo info, boolean withFragments) {
        Jalvibex.uploadCrash(info, withFragments);
    }

    public static void stop() {
        Jalvibex.stopRecordingNow();
    }

    private JalvibexInternalAdapter() {
        // private constructor
    }
}
