/*
 * Static entry point of an Android bug-reporting library. launch() wires a lazily created
 * singleton to the SessionManager, the recorders and the activity lifecycle callbacks, and the
 * public static methods forward logs, events, attributes, secure areas and report requests to
 * them. Capture follows a small state machine (Paused, ListenersResumed or
 * WaitingForStoragePermission, ScreenCaptureResumeStarted, ScreenCaptureResumeFinished,
 * PauseRequested), and its transitions are made under one lock, many of them from runnables posted
 * to BackgroundExecutor. Reports go through sendBundle, which closes the event recorder, takes a
 * media generation number and hands either the bundle or a cleanup generation to
 * SendBundleManager; most report paths then restart capture. Background mode marks that a report
 * or feedback screen is up, is persisted in the session store, and changes how foreground and
 * background events are handled until finishSend or a later activity start clears it.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.capture.ScreenCapture;
import com.jalvibex.library.crash.CrashHandler;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoRecordingType;
import com.jalvibex.library.encode.mediacodec.NativeLibraryLoader;
import com.jalvibex.library.events.ActivityLifecycleListener;
import com.jalvibex.library.events.ActivityLifecycleTracker;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.CompositeEventListener;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.EventRecordingToggle;
import com.jalvibex.library.events.SystemInfoPoller;
import com.jalvibex.library.events.SystemTraceSource;
import com.jalvibex.library.events.TraceEventProvider;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.logs.LogcatManager;
import com.jalvibex.library.d.NativeCrashReporter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkMonitor;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.AppStateUtils;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.InterceptorInstaller;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.CaptureUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.squareup.seismic.ShakeDetector;

/**
 * Every public method is static and routes to the singleton. Many of them check launched and only
 * log a warning when launch() has not succeeded; others, such as log(), event() and most of the
 * secure-area methods, go straight to their helper objects without that check.
 */
@SuppressWarnings({"unused"})
public class Jalvibex {

    public static final String tag = Jalvibex.class.getSimpleName();
    private static final String logTag = tag + "e";

    // Manifest meta-data key read by readBuildUuid; when it is absent or unreadable, the session's
    // custom build UUID is used instead.
    private static final String BUILD_MANIFEST_KEY_UUID = "com.jalvibex.android.BUILD_UUID";

    // Volatile so that the double-checked locking in getInstance() publishes a fully constructed
    // object to other threads.
    private static volatile Jalvibex instance;
    // Filled by setupRecorders. onListenersResumed and startCaptureAsync enable every entry,
    // releaseRecording disables them, and traceProvider merges their trace events. setupRecorders
    // checks each subsystem before adding it, so a relaunch does not rebuild what is already
    // there.
    private final ArrayList<TraceEventProvider> listeners = new ArrayList<>();

    // Set true only at the end of the first-launch branch in doLaunch and set false only by
    // stop(). It is volatile because public API calls read it from any thread.
    private volatile boolean launched;
    // True while a report or feedback screen is up: background events then skip stopRecording and
    // foreground events are ignored. setBackgroundMode mirrors it into the session store, and
    // doLaunch reads it back from there.
    private boolean backgroundMode;
    // Set by launchFromActivity; it lets updateNotification show the notification even when the
    // tracker counts no open activity, as long as the last activity is still usable.
    private boolean launchedFromActivity;
    // Set when onActivityCreated has already started capture on a new activity, so the following
    // onActivityStarted skips a second start. It is cleared in onActivityStopped.
    private boolean activityTransition;

    // Capture state. It is written only through setState, and transitions are made under lock; it
    // starts Paused.
    private volatile AppState state = AppState.Paused;
    // The state before the last real change. handleAppState uses it to undo a PauseRequested when
    // the app comes back to the foreground.
    private volatile AppState previousState;

    // Serialises launch, capture start, stop, restart and the lifecycle transitions. Java monitors
    // are reentrant, so restart() can take it again while doLaunch already holds it through
    // applyLaunchResult.
    private final Object lock = new Object();

    // Weak references leave the application and the last activity collectable; getApplication and
    // getLastActivity return null once they have been cleared.
    private WeakReference<Application> application;
    private WeakReference<Activity> lastActivity;

    private ShakeDetector shakeDetector;
    private ReportNotification notificationHelper = new ReportNotification();

    // Lifecycle tracker that setupRecorders registers with the application. It also becomes the
    // session's recording gate and forwards the callbacks to activityListener.
    private ActivityLifecycleTracker events = new ActivityLifecycleTracker();
    private ScreenCapture recorder;
    private LogcatManager logCapture;

    // Held until startScreenCapture applies it to the session and clears it; null means no change
    // is pending.
    private ServiceModeFlag pendingServiceMode; // Used for changing Service mode dynamically after launch


    // Keys for the launch options map. The map must use the string values, not the field names;
    // for example ShakeToTrigger is looked up as "ShakeToReport" and MaxNetworkBodySize as
    // "bodySizeLimit".
    public static class Option {
        public static final String MaxRecordingTime = "MaxRecordingTime";
        public static final String ShakeToTrigger = "ShakeToReport";
        public static final String NotificationBarTrigger = "NotificationBarTrigger";
        public static final String CrashReport = "CrashReport";
        public static final String NdkCrashReport = "NdkCrashReport";
        public static final String VideoEnabled = "VideoEnabled";
        public static final String UseSdCard = "UseSdCard";
        public static final String LogLevel = "LogLevel";
        public static final String CaptureLogs = "CaptureLogs";
        public static final String MonitorNetwork = "MonitorNetwork";
        public static final String MaxNetworkBodySize = "bodySizeLimit";
        public static final String ServiceMode = "ServiceMode";
        public static final String ExtendedVideoMode = "ExtendedVideoMode";
        public static final String VideoScale = "VideoScale";

        public static final String MaxDataSize = "MaxDataSize";
        public static final String FrameRate = "FrameRate";
        public static final String WifiOnlyUpload = "WifiOnlyUpload";
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";

        public static final String ScreenshotEnabled = "ScreenshotEnabled";
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";
    }

    // Paused lasts until the listeners are enabled (ListenersResumed) or storage permission is
    // awaited. ScreenCaptureResumeStarted follows when a recorder start is attempted, and
    // ScreenCaptureResumeFinished once recordingListener hears back. PauseRequested marks a stop
    // that arrived in the middle of a start; recordingListener later turns it into a real stop.
    private enum AppState {
        Paused,
        ListenersResumed,
        WaitingForStoragePermission,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    // Result of the launch-time checks. restart makes applyLaunchResult call restart() instead of
    // startCaptureAsync, sendPending first queues a cleanup generation, and nativeCrashFound
    // records whether leftover native crashes were found.
    private static class LaunchState {
        boolean restart;
        boolean sendPending;
        boolean nativeCrashFound;

        LaunchState(boolean restart) {
            this.restart = restart;
        }
    }

    // Lazy singleton. The second null test, made inside the class lock, stops two racing threads
    // from each creating an instance.
    static Jalvibex getInstance() {

        if (instance == null) {

            synchronized(Jalvibex.class) {
                if (instance == null) {
                    instance = new Jalvibex();
                }
            }
        }

        return instance;
    }

    // The first-activity listener is attached at construction, so it is already in place when
    // setupRecorders registers the tracker with the application.
    private Jalvibex() {

        events.setLifecycleListener(firstActivityListener);
    }

    // === Launching ===

    public static void launch(Application app, String appToken, HashMap<String, Object> options) {

        doLaunch(app, null, appToken, options);
    }

    public static void launch(Application app, String appToken) {

        // Same as launch with no options. readBoolean and readServiceMode then fall back to their
        // default values.
        launch(app, appToken, null);
    }

    // launchedFromActivity is set before doLaunch runs, so it stays true even if the launch later
    // returns early.
    static void launchFromActivity(Activity activity, String appToken, HashMap<String, Object> options) {

        if (null != activity) {

            getInstance().launchedFromActivity = true;
            doLaunch(activity.getApplication(), activity, appToken, options);

        } else {

            Log.w(logTag, "Jalvibex was not launched, because given activity is null");
        }
    }

    // Runs under the instance lock. The first successful call initialises the session, native
    // libraries, crash handling, recorders and listeners, and then sets launched. Both the first
    // call and later calls process leftover native crashes, report the foreground state unless a
    // restart is due, and start or restart capture unless a report screen is up. Any Exception or
    // OutOfMemoryError is logged and swallowed rather than thrown to the app.
    private static void doLaunch(final Application application, final Activity activity, final String appToken,
                                 final HashMap<String, Object> options) {

        logWrapperInfo(options);

        JalvibexLogger.logInfoEvent(logTag, "Jalvibex.launch() method called", true);

        // API 14 is the minimum. Older devices return here before the singleton is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            Log.e(tag, "Jalvibex was not launched, because app build version " + Build.VERSION.SDK_INT + " is less than minimum: " + 14);

            return;
        }

        if (StringUtils.isNullOrEmpty(appToken)) {

            Log.e(tag, "Jalvibex was not launched, because app token is null or empty.");

            return;
        }

        Jalvibex jalvibex = getInstance();

        try {

            synchronized (jalvibex.lock) {

                LaunchState launchState = new LaunchState(false);
                boolean nativeCrashReportEnabled = false;

                if (jalvibex.launched) {

                    // Already launched: only the ServiceMode option is taken, applied on the next capture start

                    jalvibex.pendingServiceMode = new ServiceModeFlag(readServiceMode(options, false));

                } else {

                    // The activity is null when launch() is called from Application code; in that
                    // case lastActivity stays unset until the tracker's callbacks fill it.
                    Activity lastActivity = activity;
                    jalvibex.application = new WeakReference<>(application);

                    if (lastActivity != null) {

                        jalvibex.lastActivity = new WeakReference<>(lastActivity);

                        // A launch from an activity tells the screen capture to remove existing
                        // fragments, which is the same setting firstActivityListener makes for a
                        // fresh first activity.
                        ScreenCapture.getInstance().setRemoveExistingFragments(true);
                    }

                    // Instant apps skip native library loading, and further down they get
                    // NoVideoReason.InstantApp, so no video is recorded for them.
                    boolean instantApp = AppStateUtils.isInstantApp(application);

                    boolean ndkCrashReport = SessionManager.readBoolean(options, Option.NdkCrashReport, false);

                    if (!instantApp) {

                        NativeLibraryLoader.load(application, ndkCrashReport);
                    }

                    SessionManager session = SessionManager.getInstance();
                    session.initialize(application, options, appToken);

                    // When this check is true, launch stops here with launched still false, so
                    // later API calls only log warnings.
                    if (session.isSessionRegistered()) {

                        Log.w(tag, "Jalvibex was disabled on this device remotely");

                        return;
                    }

                    if (instantApp) {

                        session.setNativeLibrariesLoaded(false, false);

                        session.setNoVideoReason(NoVideoReason.InstantApp);

                    } else {

                        // The NDK library matters only for native crash reports. A failure to load
                        // the main native libraries removes video with UnsupportedDevice.
                        session.setNativeLibrariesLoaded(NativeLibraryLoader.nativeLibrariesLoaded, NativeLibraryLoader.ndkLibraryLoaded);

                        if (!NativeLibraryLoader.nativeLibrariesLoaded) {

                            JalvibexLogger.logWarning(logTag, "Disable video recording, because was not able to load native libraries.");

                            session.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                        }

                        if (ndkCrashReport && !NativeLibraryLoader.ndkLibraryLoaded) {

                            Log.w(tag, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");

                            JalvibexLogger.logWarning(logTag, "Can't load \"jalvibex-android-ndk\" library resources. Is it added to the app's dependency list?");
                        }
                    }

                    // The density, version, backup-restore and stop() checks in checkVersionChange
                    // decide whether this run begins with a restart.
                    launchState = jalvibex.checkVersionChange();

                    // Lets the event recorder pull the merged trace events from traceProvider.
                    session.getEventRecorder().addSystemTraceSource(jalvibex.traceProvider);

                    // A UUID from the manifest takes priority over the custom one; with neither,
                    // applyBuildUuid generates one from the app token.
                    String buildUuid = readBuildUuid(application, appToken);

                    JalvibexLogger.logInfoEvent(logTag, "Got build UUID from wrapper: " + buildUuid, true);

                    applyBuildUuid(appToken, buildUuid);

                    // The crash listener is attached only when crash reporting is enabled in the
                    // report config.
                    if (session.getReportConfig().isCrashReportEnabled()) {

                        session.getCrashHandler().setListener(jalvibex.crashListener);
                    }

                    // Native crash reports need both the config flag and a successfully loaded NDK
                    // library.
                    nativeCrashReportEnabled = SessionManager.getInstance().getReportConfig().isNdkCrashReportEnabled() && NativeLibraryLoader.ndkLibraryLoaded;

                    SendBundleManager.getInstance().start(appToken);

                    // Restores background mode from the persisted dialog-shown flag, so a report
                    // screen that the store marks as shown still counts as open.
                    jalvibex.backgroundMode = session.getSessionStore().isSendBundleDialogShown(false);

                    // The shake detector is created once and reused by relaunches;
                    // releaseRecording calls stop() on it without a null check.
                    if (null == jalvibex.shakeDetector) {
                        jalvibex.shakeDetector = new ShakeDetector(jalvibex.shakeListener);
                    }

                    jalvibex.setupRecorders(application, lastActivity);

                    // When launched from an activity, and the recording gate reports that no SDK
                    // screen is open, a stored background flag is cleared so that capture can
                    // start below.
                    if (null != lastActivity && !session.getRecordingGate().isSdkScreenOpen() && jalvibex.backgroundMode) {

                        jalvibex.setBackgroundMode(false);
                    }

                    jalvibex.registerEventListeners();

                    // Set only after every subsystem is wired. appStateListener ignores app_state
                    // events until this point.
                    jalvibex.launched = true;
                }

                // Runs on both paths. A leftover native crash forces a restart instead of a plain
                // capture start.
                launchState.nativeCrashFound = NativeCrashReporter.processPendingCrashes(nativeCrashReportEnabled, tag);

                launchState.restart |= launchState.nativeCrashFound;

                // When a restart is due, the foreground handling is skipped, because
                // applyLaunchResult then calls restart(), which starts capture itself.
                if (!launchState.restart) {

                    jalvibex.handleAppState(EventRecorder.AppState.Foreground);
                }

                // While a report screen is up, no capture is started here; finishSend or a later
                // activity start resumes it.
                if (!jalvibex.backgroundMode) {

                    jalvibex.applyLaunchResult(launchState, activity);
                }

                // The internal log is rotated without force. The stop flag that made
                // checkVersionChange ask for a restart is then cleared for the next launch.
                jalvibex.rotateInternalLog(false);
                SessionManager.getInstance().getSessionStore().setStopMethodCalled(false);

                Log.i(tag, "Jalvibex launched successfully");
            }

        } catch (Exception | OutOfMemoryError e) {

            Log.w(tag, "Jalvibex failed to launch");

            JalvibexLogger.logError(logTag, "Failed to launch.", e);
        }
    }

    // === Intent Activity ===

    static void showReport(ReportType reportType) {

        getInstance().startReportActivity(reportType, null);
    }

    // A background send attaches a screenshot and includes the session's live video info.
    // Otherwise sendBundle runs with appStateReady false, so the bundle gets an empty
    // CompositeVideoInfo.
    static void submitReport(SendBundleInfo sendInfo, boolean backgroundSend) {

        if (backgroundSend) {

            attachScreenshot(sendInfo);
            Jalvibex.getInstance().sendReportAsync(sendInfo, true);

        } else {

            Jalvibex.getInstance().sendBundle(sendInfo, true, false);
        }
    }

    // When capture is past the listener stage (or is Paused), it schedules a stop, enters
    // background mode and returns true. While listeners are resumed or storage permission is
    // awaited, it only hides the notification and returns false.
    static boolean hideNotification(Context context) {

        if (getInstance().launched && getInstance().state != AppState.ListenersResumed && getInstance().state != AppState.WaitingForStoragePermission) {

            getInstance().stopRecordingAsync();
            getInstance().setBackgroundMode(true);

            return true;

        } else {

            JalvibexLogger.logInfo(logTag, "Hide notification from onSendBundleActivityStarted() method");

            getInstance().notificationHelper.hide(context);

            return false;
        }
    }

    // Acts only in background mode. There it closes the report flow without sending:
    // finishSend(false) queues a cleanup and restarts capture.
    static void resumePendingReport() {

        if (getInstance().backgroundMode) {

            finishSend(false, null);
        }
    }

    // sendInfo may be null only when send is false; when send is true it is typed as a Bug before
    // the async send. In both cases background mode ends first and capture restarts afterwards.
    static void finishSend(boolean send, final SendBundleInfo sendInfo) {

        getInstance().setBackgroundMode(false);

        if (send) {

            sendInfo.Type = Report.Type.Bug;
            getInstance().sendReportAsync(sendInfo, true);

        } else {

            getInstance().sendReportAsync(null, false);
        }

        getInstance().restart();
    }

    // === Feedback ===

    public static void showFeedbackActivity(Context context) {

        // Recording stop is posted, the system info poller is enabled and background mode is set
        // before a context is resolved. A null context falls back to the activity the tracker
        // reports as current.
        if (getInstance().launched) {

            getInstance().stopRecordingAsync();

            SessionManager.getInstance().getSystemInfoPoller().enable();

            getInstance().setBackgroundMode(true);

            Context currentContext = context;

            if (null == currentContext && null != getInstance().events) {

                // Fall back to the tracked current activity
                currentContext = getInstance().events.getCurrentActivity();
            }

            if (currentContext == null) {

                return;
            }

            Intent feedbackIntent = new Intent(currentContext, FeedbackActivity.class);

            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing feedback activity forward instead
            // of stacking a new copy on top of it.
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            currentContext.startActivity(feedbackIntent);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {

        SessionManager.getInstance().getFeedbackManager().setOnNewFeedbackListener(listener);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {

        SessionManager.getInstance().getFeedbackManager().setDefaultText(greeting);
    }

    public static JalvibexAppearance getAppearance() {

        return SessionManager.getInstance().getAppearance();
    }

    // === OkHttp ===

    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder httpClientBuilder) {

        return InterceptorInstaller.installInterceptor(httpClientBuilder);
    }

    public static void addNetworkLoggingToOkHttpClient(com.squareup.okhttp.OkHttpClient httpClient) {

        InterceptorInstaller.installLegacyInterceptor(httpClient);
    }

    public static WebSocket newOkHttpWrappedWebSocket(OkHttpClient okHttpClient, Request request,
            WebSocketListener listener) {

        return InterceptorInstaller.openWebSocket(okHttpClient, request, listener);
    }

    // === Listeners ===

    public static void log(String message) {

        // The log, trace and event methods write straight to the session's event recorder without
        // checking launched.
        getEventRecorder().logMessage(message);
    }

    public static void log(String message, JalvibexLogLevel level) {

        getEventRecorder().addLog(message, level);
    }

    public static void trace(String name, Object value) {

        getEventRecorder().addTrace(name, new TraceEvent().withValue(value));
    }

    public static void event(String name) {

        getEventRecorder().addUserGeneralEvent(new GeneralEvent().withName(name));
    }

    public static void event(String name, HashMap<String, Object> params) {

        getEventRecorder().addUserGeneralEvent(new GeneralEvent().withName(name).withParams(params));
    }

    public static void event(String name, HashMap<String, Object> params, long timestamp) {

        // Same as the two-argument form, except that the GeneralEvent is built from the given
        // timestamp.
        getEventRecorder().addUserGeneralEvent(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    // === Bug Reporting ===

    public static void showReportDialog() {

        if (getInstance().launched) {

            getInstance().startReportActivity(ReportType.FromCode, null);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void showReportDialog(String subject, String description, IssueSeverity severity) {

        if (getInstance().launched) {

            // Prefills the report screen with subject, description and severity, and carries the
            // session's current no-video reason with them.
            SendBundleInfo sendInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(),
                    subject, description, severity);
            getInstance().startReportActivity(ReportType.FromCode, sendInfo);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void upload(String subject, String description, IssueSeverity severity) {

        if (getInstance().launched) {

            // A null severity takes the config's default. The report is sent as a Bug with the
            // reporter email and a screenshot, and capture restarts afterwards in the background.
            if (severity == null) {

                severity = SessionManager.getInstance().getReportConfig().getDefaultSeverity();
            }

            SendBundleInfo sendInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(),
                    subject, description, severity);
            sendInfo.Type = Report.Type.Bug;
            sendInfo.Email = SessionManager.getInstance().getReporterEmail();
            getInstance().sendReport(sendInfo, true);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    public static void logException(Throwable exception) {

        if (!getInstance().launched) {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        // A null exception is ignored silently, but only after the launched check has passed.
        if (exception == null) {

            return;
        }

        if (ExceptionUtils.hasSpecificException(exception, OutOfMemoryError.class)) {

            // Stop recording early on out-of-memory errors
            getInstance().stopRecordingAsync();
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exception, true);
        crashInfo.uuid = SessionManager.getInstance().getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // Handled exceptions become Error reports titled "Handled " plus the exception name, with
        // Medium severity and no screenshot. sendReport still stops capture and later restarts it.
        SendBundleInfo sendInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(),
                "Handled " + crashInfo.exception.name, crashInfo.exception.reason, IssueSeverity.Medium);
        sendInfo.Type = Report.Type.Error;
        sendInfo.CrashInfo = crashInfo;
        sendInfo.Email = SessionManager.getInstance().getReporterEmail();
        getInstance().sendReport(sendInfo, false);
    }

    static void logExceptionInfo(CrashInfo.ExceptionInfo exceptionInfo, boolean handled) {

        if (!getInstance().launched) {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        // Detection is by name only: any name that contains "outofmemoryexception" in any letter
        // case matches, for example "System.OutOfMemoryException".
        boolean outOfMemoryEx = exceptionInfo.name != null && exceptionInfo.name.toLowerCase().contains("outofmemoryexception");

        if (outOfMemoryEx) {

            // Stop recording early on out-of-memory errors
            getInstance().stopRecordingAsync();
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exceptionInfo, handled);

        SessionManager session = SessionManager.getInstance();
        crashInfo.uuid = session.getUuid();
        crashInfo.timestamp = System.currentTimeMillis();

        // For a name "IOException", handled gives the title "Handled IOException", Medium severity
        // and type Error; unhandled gives the title "IOException", the config's default crash
        // severity and type Crash.
        String reportName = handled ? "Handled " + crashInfo.exception.name : crashInfo.exception.name;

        SendBundleInfo sendInfo = new SendBundleInfo(session.getNoVideoReason(), reportName, crashInfo.exception.reason,
                handled ? IssueSeverity.Medium : session.getReportConfig().getDefaultCrashSeverity());
        sendInfo.Type = handled ? Report.Type.Error : Report.Type.Crash;
        sendInfo.CrashInfo = crashInfo;
        sendInfo.Email = session.getReporterEmail();
        getInstance().sendReport(sendInfo, false);
    }

    // Native crashes left from an earlier run: only the newest one gets that run's video.
    static void uploadCrash(SendBundleInfo info, boolean withFragments) {

        getInstance().sendBundle(info, true, withFragments);
    }

    // === Control ===

    public static void addSecureActivity(String className) {

        // Class names are held by the lifecycle tracker; these three methods also work before
        // launch.
        getInstance().events.addSensitiveClass(className);
    }


    public static void removeSecureActivity(String className) {

        getInstance().events.removeSensitiveClass(className);
    }

    public static boolean isSecureActivity(String className) {

        return getInstance().events.isSensitiveClass(className);
    }

    public static void pause() {

        if (getInstance().launched) {

            // Only sets the session's manual pause flag; this method does not change the capture
            // state.
            SessionManager.getInstance().setManuallyPaused(true);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    public static void resume() {

        if (getInstance().launched) {

            SessionManager.getInstance().setManuallyPaused(false);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    public static boolean isResumed() {

        // Reads the session flag and does not check launched.
        return !SessionManager.getInstance().isManuallyPaused();
    }

    public static void onUncaughtException(Thread thread, Throwable ex) {

        // Lets an app that installs its own uncaught-exception handler pass crashes on to the
        // session's crash handler.
        SessionManager.getInstance().getCrashHandler().forwardCrash(thread, ex, false);
    }

    // Secure rectangles and views are held by the session's state monitor; among these methods
    // only addSecureWebView checks launched.
    public static void addSecureRectangle(Rect boundsRect) {

        SessionManager.getInstance().getStateMonitor().addRectangle(boundsRect);
    }

    public static void removeSecureRectangle(Rect boundsRect) {

        SessionManager.getInstance().getStateMonitor().removeRectangle(boundsRect);
    }

    public static void removeAllSecureRectangles() {

        SessionManager.getInstance().getStateMonitor().clearRectangles();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {

        return SessionManager.getInstance().getStateMonitor().getRectangles();
    }

    public static void addSecureView(View view) {

        SessionManager.getInstance().getStateMonitor().addView(view, false);
    }

    public static void addSecureWebView(WebView webView) {

        if (getInstance().launched) {

            SessionManager.getInstance().getStateMonitor().addWebView(webView);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    public static void addSecureViews(@LayoutRes int layoutId, Activity activity) {

        SessionManager.getInstance().getStateMonitor().addViews(layoutId, activity);
    }

    public static void removeSecureView(View view) {

        SessionManager.getInstance().getStateMonitor().removeView(view);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {

        NetworkMonitor.getInstance().setFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {

        LogcatManager.getInstance().setFilter(filter);
    }

    public static void setEmail(String email) {

        if (getInstance().launched) {

            SessionManager.getInstance().setReporterEmail(email);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.setEmail()");
        }
    }

    public static String getEmail() {

        if (getInstance().launched) {

            return SessionManager.getInstance().getReporterEmail();

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.getEmail()");
            return null;
        }
    }

    public static void setAttribute(String key, Object value) {

        if (getInstance().launched) {

            SessionManager.getInstance().putAttribute(key, value);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.setAttribute()");
        }
    }

    public static void clearAttribute(String key) {

        if (getInstance().launched) {

            SessionManager.getInstance().putAttribute(key, null);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.clearAttribute()");
        }
    }

    public static Object getAttribute(String key) {

        if (getInstance().launched) {

            return SessionManager.getInstance().getAttribute(key);

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.getAttribute()");
            return null;
        }
    }

    public static void clearAllAttributes() {

        if (getInstance().launched) {

            SessionManager.getInstance().clearAttributes();

        } else {

            Log.w(tag, "You need to call Jalvibex.launch() method before Jalvibex.clearAllAttributes()");
        }
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {

        SendBundleManager.getInstance().setAttachmentsProvider(provider);
    }

    // Posts a capture stop, queues a cleanup without sending, and persists the stop flag, which
    // makes the next launch restart. It then clears launched, so API calls only warn until the
    // next launch. The recorder itself is released later, on BackgroundExecutor.
    public static void stop() {

        getInstance().stopRecordingAsync();
        getInstance().sendReportAsync(null, false);

        SessionManager.getInstance().getSessionStore().setStopMethodCalled(true);

        getInstance().launched = false;

    }

    public static void relaunch() {

        relaunch(null);
    }

    // Requires an earlier launch that set application. Because stop() clears launched, the
    // following launch runs the first-launch branch again, and the guards in setupRecorders reuse
    // the existing subsystems.
    public static void relaunch(HashMap<String, Object> options) {

        if (null == getInstance().application) {

            Log.w(tag, "Jalvibex have to be launched before relaunch() method call.");

            return;
        }

        stop();

        launch(getInstance().application.get(), SessionManager.getInstance().getSessionId(), options);
    }

    private static EventRecorder getEventRecorder() {

        return SessionManager.getInstance().getEventRecorder();
    }

    // === Support ===

    private static void logWrapperInfo(HashMap<String, Object> options) {

        // When present, wrapper_info must be a HashMap. Its type, version and build are logged
        // before the SDK's own version line.
        if (options != null && options.containsKey("wrapper_info")) {

            HashMap<String, Object> wrapperInfo = (HashMap<String, Object>) options.get("wrapper_info");

            Log.d(tag, "Jalvibex wrapper " + wrapperInfo.get("type") + " ver:" + wrapperInfo.get("version") + " build:" + wrapperInfo.get("build"));
        }

        Log.d(tag, "Jalvibex Android SDK ver:1.11.11 build:4b607d55");
    }

    private static String readBuildUuid(Application application, String appToken) {

        String uuid = null;

        try {

            // Any failure, including a missing meta-data bundle, leaves uuid null, and the method
            // falls through to the custom build UUID. A manifest token that differs from appToken
            // only logs a warning.
            ApplicationInfo applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);

            String manifestTokenValue = applicationInfo.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if (manifestTokenValue != null && !manifestTokenValue.equals(appToken)) {

                JalvibexLogger.logWarning(logTag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }

            uuid = applicationInfo.metaData.getString(BUILD_MANIFEST_KEY_UUID);

        } catch (Exception exception) {

            // Do nothing
        }

        if (uuid == null) {

            uuid = SessionManager.getInstance().getCustomBuildUuid();
        }

        return uuid;
    }

    private static void applyBuildUuid(String appToken, String uuid) {

        // Use the given build UUID, or generate one from the app token

        if (uuid != null) {

            SessionManager.getInstance().setUuid(uuid);

        } else {

            SessionManager.getInstance().generateUuid(appToken);
        }
    }

    // The cleanup generation is queued with SendBundleManager before restarting, so it takes the
    // generation number ahead of the new capture.
    private void applyLaunchResult(LaunchState launchState, Activity activity) {

        if (launchState.sendPending) {

            SendBundleManager.getInstance().addCleanupGeneration(SessionManager.getInstance().getMediaStore().nextGeneration());
        }

        if (launchState.restart) {

            restart();

        } else {

            startCaptureAsync(activity);
        }
    }

    // For example, a stored density of 2.0 against a current 3.0 sets both restart and
    // sendPending. An SDK version that differs from the stored one, or a changed device identity,
    // wipes the capture directories and the session store, resets the app id and sets only
    // restart.
    private LaunchState checkVersionChange() {

        LaunchState launchState = new LaunchState(false);

        SessionManager session = SessionManager.getInstance();

        // A null stored density, as on a first run, skips the density comparison.
        Float oldDensity = session.getVideoInfo().getScreenDensity();
        Float currentDensity = session.getDeviceInfo().getDensity(getApplication());

        if (oldDensity != null && !currentDensity.equals(oldDensity)) {

            JalvibexLogger.logInfoEvent(logTag, "Restart on dp changed.", true);

            launchState.restart = true;
            launchState.sendPending = true;
        }

        boolean restoredFromBackup = AppInfoStore.isDeviceIdentityChanged(session);
        String prevVersion = session.getSessionStore().getLastVersion();
        String currentVersion = "1.11.11";

        boolean jalvibexChanged = !ObjectUtils.equals(prevVersion, currentVersion);

        if (restoredFromBackup || jalvibexChanged) {

            session.getMediaStore().clearCaptureDirectories();
            session.getSessionStore().clean();
            AppInfoStore.resetAppId(session);

            launchState.restart = true;
        }

        if (jalvibexChanged) {

            JalvibexLogger.logInfoEvent(logTag, MessageFormat.format("Jalvibex version changed from {0} to {1}", prevVersion, currentVersion), true);

            session.getSessionStore().setLastVersion(currentVersion);
        }

        if (restoredFromBackup) {

            JalvibexLogger.logInfoEvent(logTag, "Restored from backup", true);
        }

        // A stop() call from an earlier session, recorded in the store, also forces a restart.
        if (session.getSessionStore().isStopMethodCalled()) {

            launchState.restart = true;
        }

        return launchState;
    }

    // Used on return from the background. When the density has changed, the device info cache is
    // reset so the next comparison starts from the new density.
    private boolean checkDpChanged() {

        if (SessionManager.getInstance().getDeviceInfo().isDensityChanged(getApplication())) {

            JalvibexLogger.logInfoEvent(logTag, "Restart on dp changed.", true);

            SessionManager.getInstance().getDeviceInfo().resetCache(getApplication());

            return true;
        }

        return false;
    }

    // Stops recording synchronously under lock before the bundle is built, and attaches a
    // screenshot if asked. It submits the report with video, then posts restart() so that capture
    // resumes off the caller's thread. A restart failure is only logged.
    private void sendReport(SendBundleInfo sendInfo, boolean takeScreenshot) {

        stopRecording();
        if (takeScreenshot) {

            attachScreenshot(sendInfo);
        }

        sendReportAsync(sendInfo, true);

        BackgroundExecutor.post(new Runnable() {

            @Override
            public void run() {

                try {

                    restart();
                    
                } catch (Exception | OutOfMemoryError e) {

                    JalvibexLogger.logError(logTag, "Failed to restart.", e);
                }
            }
        });
    }

    // Does nothing when the session has no screenshot. The bitmap is wrapped, saved to the media
    // store and only then recycled, because both earlier steps use it.
    private static void attachScreenshot(SendBundleInfo sendInfo) {

        Bitmap screenshot = SessionManager.getInstance().getScreenshot();

        if (screenshot != null) {

            sendInfo.ScreenshotAttrs = new ScreenshotAttrs(screenshot, false);
            SessionManager.getInstance().getMediaStore().saveScreenshot(screenshot);
            screenshot.recycle();
        }
    }

    // Combines three listeners into one system-trace listener on the event recorder; among them
    // appStateListener is the one that reacts to app_state events.
    private void registerEventListeners() {

        CompositeEventListener listener = new CompositeEventListener(
                Arrays.<EventListener>asList(
                        appStateListener,
                        SendBundleManager.getInstance().getEventListener(),
                        SessionManager.getInstance().getNetworkListener()
                )
        );

        SessionManager.getInstance().getEventRecorder().addSystemTraceListener(listener);
    }

    // Each subsystem is created and added to listeners only when it is not already set up. The
    // touch overlay needs a recording type with video, and log capture and network monitoring each
    // need their config flag.
    private void setupRecorders(final Application application, Activity activity) {

        SessionManager session = SessionManager.getInstance();

        if (null == session.getSystemInfoPoller()) {

            SystemInfoPoller sink = new SystemInfoPoller(application);
            session.setSystemInfoPoller(sink);
            listeners.add(sink);
        }

        // The tracker gets activityListener as its delegate and remembers the launching activity
        // (null for a launch from Application). It is registered for lifecycle callbacks and then
        // set as the session's recording gate.
        if (null == events.getDelegate()) {

            events.setDelegate(activityListener);
            events.rememberActivity(activity);
            application.registerActivityLifecycleCallbacks(events);
            listeners.add(events);

            session.setRecordingGate(events);
        }

        if (null == session.getTouchOverlay() && session.getVideoRecordingType().hasVideo()) {

            TouchOverlay overlay = new TouchOverlay();
            session.setTouchOverlay(overlay);
            listeners.add(overlay);
        }

        if (null == logCapture && session.getReportConfig().isLogCaptureEnabled()) {

            logCapture = LogcatManager.getInstance();
            listeners.add(logCapture);
        }

        if (!NetworkMonitor.getInstance().isEnabled() && session.getReportConfig().isNetworkEnabled()) {

            NetworkMonitor.getInstance().enable();
            listeners.add(NetworkMonitor.getInstance());
        }

        if (!listeners.contains(session.getFeedbackManager())) {

            listeners.add(session.getFeedbackManager());
        }
    }

    // Resets the per-capture state under lock. A no-video reason that is not stable goes back to
    // RecordingNotStarted, video info is cleared, the internal log is rotated with force and media
    // generations are flushed. Capture then starts from the last activity.
    private void restart() {

        JalvibexLogger.logInfo(logTag, "restart");

        synchronized(lock) {

            SessionManager session = SessionManager.getInstance();

            if (!session.getNoVideoReason().isStable()) {

                session.setNoVideoReason(NoVideoReason.RecordingNotStarted);
            }

            session.getVideoInfo().clear();

            rotateInternalLog(true);

            session.getMediaStore().flushGenerations();

            restartFromLastActivity();
        }
    }

    private void rotateInternalLog(boolean force) {

        SessionManager session = SessionManager.getInstance();

        session.getEventRecorder().rotateInternalLogFile(force);
    }

    private void restartFromLastActivity() {

        startCaptureAsync(getLastActivity());
    }

    private Activity getLastActivity() {

        return null == lastActivity ? null : lastActivity.get();
    }

    // A call that is not the first launch turns the SD card option off, then every listener is
    // enabled and the state moves to ListenersResumed.
    void onListenersResumed(boolean firstLaunch) {

        if(!firstLaunch) {
            SessionManager.getInstance().setUseSdCardOption(false);
        }

        for (EventRecordingToggle listener : listeners) {

            listener.enable();
        }

        setState(AppState.ListenersResumed);
    }

    // All capture start work is posted to the main thread and runs under lock, so concurrent starts and
    // stops from lifecycle callbacks are serialised.
    private void startCaptureAsync(final Activity activity) {

        BackgroundExecutor.post(new Runnable() {

            @Override
            public void run() {

                synchronized (lock) {

                    SessionManager session = SessionManager.getInstance();
                    DeviceInfoProvider device = session.getDeviceInfo();
                    // The density is stored on every start attempt, so checkVersionChange on the
                    // next launch has a value to compare against.
                    session.getVideoInfo().setScreenDensity(device.getDensity(getApplication()));

                    if (state == AppState.ScreenCaptureResumeFinished) {

                        return; //already started, just return
                    }

                    // A disk memory level other than Normal sets LowDiskMemory, unless a stable
                    // no-video reason is already in place.
                    session.updateDiskMemoryLevel(true);
                    if (session.getDiskMemoryLevel() != DiskMemoryLevel.Normal &&
                            !session.getNoVideoReason().isStable()) {

                        session.setNoVideoReason(NoVideoReason.LowDiskMemory);
                    }

                    // Listeners are enabled only when not already on: ListenersResumed and
                    // ScreenCaptureResumeStarted already have them enabled. When storage
                    // permission must be requested, the state becomes WaitingForStoragePermission
                    // instead, and screen capture is still attempted below.
                    if (!session.shouldRequestStoragePermission()) {

                        if (state != AppState.ListenersResumed &&
                            state != AppState.ScreenCaptureResumeStarted) {

                            for (EventRecordingToggle listener : listeners) {

                                listener.enable();
                            }

                            setState(AppState.ListenersResumed);
                        }

                    } else {

                        setState(AppState.WaitingForStoragePermission);
                    }

                    // A launch from Application.onCreate passes no activity; by the time this
                    // posted start runs, the first activity has usually started already.
                    startScreenCapture(null != activity ? activity : getLastActivity());
                }
            }
        });
    }

    // Applies any queued ServiceMode first. It returns early, with the state unchanged, when video
    // or permission handling needs an activity and none is given, when the activity's class is in
    // SessionManager.activityClasses, or when CaptureUtils reports capture blocked for it.
    private void startScreenCapture(Activity activity) {

        if (null != pendingServiceMode) {

            SessionManager.getInstance().setServiceMode(pendingServiceMode.serviceMode);
            pendingServiceMode = null;
        }

        boolean storagePermissionRequired = SessionManager.getInstance().shouldRequestStoragePermission();
        VideoRecordingType videoRecordingType = SessionManager.getInstance().getVideoRecordingType();

        // Example: with no video and no permission request this is false, so a null activity
        // passes the checks and reaches recorder.start.
        boolean needStartRecorder = videoRecordingType.hasVideo() || storagePermissionRequired;

        if (activity == null && needStartRecorder) {

            return;
        }

        if (activity != null && SessionManager.activityClasses.contains(activity.getClass())) {

            return;
        }

        if (needStartRecorder && CaptureUtils.isCaptureBlocked(activity)) {

            return;
        }

        // From here the state stays ScreenCaptureResumeStarted until recordingListener reports
        // back; the early return below also leaves it at this value.
        setState(AppState.ScreenCaptureResumeStarted);

        recorder = ScreenCapture.getInstance();
        recorder.setListener(recordingListener);

        boolean isActivityValid = activity instanceof RequestPermissionsActivity && ViewUtils.canBeUsed(activity);

        if (getApplication() == null
                || events.isActivityExcluded(RequestPermissionsActivity.class)
                || isActivityValid) {

            return;
        }

        recorder.start(activity, SessionManager.getInstance().getVideoInfo(), storagePermissionRequired, videoRecordingType);
    }

    private Application getApplication() {

        return null == application ? null : application.get();
    }

    // Runs stopRecording on the calling thread, unlike the posted stopRecordingAsync.
    static void stopRecordingNow() {

        getInstance().stopRecording();
    }

    private void stopRecordingAsync() {

        BackgroundExecutor.post(new Runnable() {

            @Override
            public void run() {

                stopRecording();
            }
        });
    }

    // A stop during a start only marks PauseRequested, and recordingListener completes it once the
    // recorder reports back. A stop after the start has finished releases at once. In Paused or
    // PauseRequested nothing changes, but the stop is still logged.
    private void stopRecording() {

        synchronized(lock) {

            if (state == AppState.ListenersResumed
                    || state == AppState.WaitingForStoragePermission
                    || state == AppState.ScreenCaptureResumeStarted) {

                setState(AppState.PauseRequested);

            } else if (state == AppState.ScreenCaptureResumeFinished) {

                releaseRecording();
            }
        }

        JalvibexLogger.logInfoEvent(logTag, "Recording stopped", true);
    }

    // The caller must hold lock; the recorder is
    // dropped, so the next start gets a fresh instance.
    private void releaseRecording() {

        if (getApplication() != null) {

            notificationHelper.hide(getApplication());
        }

        // shakeDetector is created in doLaunch, so this path relies on a launch having run.
        shakeDetector.stop();

        if (recorder != null) {

            recorder.stop();
            recorder = null;
        }

        // Every entry is disabled, including the lifecycle tracker and the feedback manager added
        // by setupRecorders.
        for (EventRecordingToggle listener : listeners) {

            listener.disable();
        }

        setState(AppState.Paused);
    }

    // Completes a capture start. RecordingNotStarted is promoted to Unknown, app info is ensured
    // or reloaded and SendBundleManager is told, and the state moves to
    // ScreenCaptureResumeFinished. If a stop arrived in the meantime, the real stop is posted;
    // otherwise shake detection starts when enabled and the notification is updated.
    private final ScreenCapture.Listener recordingListener = new ScreenCapture.Listener() {

        @Override
        public void onCaptureStateChanged() {

            if (SessionManager.getInstance().getNoVideoReason() == NoVideoReason.RecordingNotStarted) {

                SessionManager.getInstance().setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (lock) {

                // A missing app id is created and the send session is refreshed. When loadAppInfo
                // returns true instead, the send manager resets its session creation.
                if (AppInfoStore.isAppIdMissing(SessionManager.getInstance().getSessionStore())) {

                    AppInfoStore.ensureAppInfo(SessionManager.getInstance());
                    SendBundleManager.getInstance().refreshSession();

                } else if (AppInfoStore.loadAppInfo(SessionManager.getInstance())) {

                    SendBundleManager.getInstance().resetCreateSession();
                }

                // prev is read before setState, because the new state would otherwise hide the
                // PauseRequested this callback has to react to.
                AppState prev = state;
                setState(AppState.ScreenCaptureResumeFinished);

                if (prev == AppState.PauseRequested) {

                    stopRecordingAsync();

                } else if (getApplication() != null) {

                    if (SessionManager.getInstance().getReportConfig().isShakeTriggerEnabled()) {

                        SensorManager sensorManager = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
                        shakeDetector.start(sensorManager);
                    }

                    updateNotification();
                }
            }
        }
    };

    // Stops recording synchronously on the crashing thread. It builds a Crash report with the
    // config's default crash severity, sends it with video, then flushes media generations.
    private final CrashHandler.CrashListener crashListener = new CrashHandler.CrashListener() {

        @Override
        public void onCrash(CrashInfo info) {

            stopRecording();

            info.uuid = SessionManager.getInstance().getUuid();

            SendBundleInfo sendInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(),
                    info.exception.name, info.exception.reason, SessionManager.getInstance().getReportConfig().getDefaultCrashSeverity());
            sendInfo.Type = Report.Type.Crash;
            sendInfo.CrashInfo = info;
            sendInfo.Email = SessionManager.getInstance().getReporterEmail();
            sendReportAsync(sendInfo, true);

            SessionManager.getInstance().getMediaStore().flushGenerations();
        }
    };

    // Only app_state events received while launched are handled. The value's string form is mapped
    // to an EventRecorder.AppState and handled on BackgroundExecutor, and any failure there is
    // only logged.
    private final EventListener appStateListener = new EventListener() {

        @Override
        public void onEvent(String className, Object value) {

            if (!launched) {

                return;
            }

            if ("app_state".equals(className)) {

                BackgroundExecutor.post(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            handleAppState(EventRecorder.AppState.fromString(value.toString()));

                        } catch (Exception | OutOfMemoryError e) {

                            JalvibexLogger.logError(logTag, "Failed to handle app state change.", e);
                        }
                    }
                });
            }
        }
    };

    // In service mode app state changes are ignored entirely.
    private void handleAppState(EventRecorder.AppState appState) {

        if (SessionManager.getInstance().isServiceMode()) {

            return;
        }

        SdkPreferences store = SessionManager.getInstance().getSessionStore();

        // In background mode the report screen is up and recording is already stopped, so only the
        // system info poller is disabled and no background timestamp is stored.
        if (appState == EventRecorder.AppState.Background) {

            // Outside background mode the time is stored and recording stops; the foreground
            // branch reads that timestamp later. In background mode only the system info poller is
            // disabled.
            if (!backgroundMode) {

                store.setGoToBackgroundTimestamp(System.currentTimeMillis());

                stopRecording();

            } else {

                SessionManager.getInstance().getSystemInfoPoller().disable();
            }

        } else {

            // Foreground events are ignored while a report screen is up.
            if (backgroundMode) {

                return;
            }

            boolean recordingPauseRequested = false;

            // Example: a stop that arrived during ScreenCaptureResumeStarted left PauseRequested.
            // Here the state reverts to ScreenCaptureResumeStarted, the check below returns, and
            // the pending start simply continues. A revert to ListenersResumed or
            // WaitingForStoragePermission, or a state of Paused, goes on to resume capture.
            synchronized(lock) {

                if (state == AppState.PauseRequested) {

                    setState(previousState);
                    recordingPauseRequested = true;
                }

                if (state != AppState.Paused &&
                        (!recordingPauseRequested || (state != AppState.ListenersResumed && state != AppState.WaitingForStoragePermission))) {

                    return;
                }
            }

            // With no stored timestamp, as after a launch, capture simply resumes.
            Long goToBackgroundTimestamp = store.getGoToBackgroundTimestamp();

            if (null == goToBackgroundTimestamp) {

                restartFromLastActivity();

                return;
            }

            store.clearGoToBackgroundTimestamp();
            // For example, 95000 ms spent in the background gives 95. If that exceeds
            // getMaxRecordingTime(), say 60, or the density changed, the old media gets a cleanup
            // generation and a full restart follows; otherwise capture resumes from the last
            // activity.
            int secondsOnBackground = (int) ((System.currentTimeMillis() - goToBackgroundTimestamp) / 1000);

            if (checkDpChanged() || secondsOnBackground > SessionManager.getInstance().getReportConfig().getMaxRecordingTime()) {

                SendBundleManager.getInstance().addCleanupGeneration(SessionManager.getInstance().getMediaStore().nextGeneration());
                restart();

            } else {

                restartFromLastActivity();
            }
        }
    }

    // Equal states are ignored, so previousState holds the last different state, which is what
    // handleAppState needs to undo PauseRequested.
    private void setState(AppState newState) {

        if (state == newState) {

            return;
        }

        previousState = state;
        state = newState;
        JalvibexLogger.logInfo(logTag, "change state to " + newState);
    }

    // Persisted so that doLaunch can restore it from the dialog-shown flag.
    private void setBackgroundMode(boolean enable) {

        this.backgroundMode = enable;
        SessionManager.getInstance().getSessionStore().setSendBundleDialogShown(enable);
    }

    // Passes appStateReady as true, so a bundle sent with video carries the live video info.
    private void sendReportAsync(final SendBundleInfo sendInfo, boolean withVideo) {

        sendBundle(sendInfo, withVideo, true);
    }

    // When external storage is enabled but permission still has to be requested, SD card use is
    // turned off first. A missing app id is created, a generation number is taken, log capture's
    // file observer is awaited and the event recorder is closed before the bundle is handed over.
    // Without video the generation is only queued for cleanup, and bundleInfo may then be null.
    private void sendBundle(final SendBundleInfo bundleInfo, boolean withVideo, final boolean appStateReady) {

        SessionManager session = SessionManager.getInstance();

        if (session.getReportConfig().isExternalStorageEnabled() &&
                session.shouldRequestStoragePermission()) {
            session.setUseSdCardOption(false);
        }

        if (AppInfoStore.isAppIdMissing(session.getSessionStore())) {

            AppInfoStore.ensureAppInfo(session);
        }

        int cleanGeneration = session.getMediaStore().nextGeneration();

        if (null != logCapture) {

            logCapture.awaitFileObserver();
        }

        session.getEventRecorder().closeAll();

        if (withVideo) {

            // appStateReady false gives an empty CompositeVideoInfo, as for sends from
            // submitReport's non-background path and from uploadCrash with withFragments false.
            bundleInfo.VideoInfo = appStateReady ? new CompositeVideoInfo(session.getVideoInfo()) : new CompositeVideoInfo();

            SendBundleManager.getInstance().submitBundle(bundleInfo, cleanGeneration);

        } else {

            SendBundleManager.getInstance().addCleanupGeneration(cleanGeneration);
        }
    }

    // A missing key or a null value yields defaultValue. A value that is not a Boolean throws
    // ClassCastException, which the catch in doLaunch absorbs.
    private static boolean readServiceMode(HashMap<String, Object> options, boolean defaultValue) {

        boolean serviceMode;

        if (options != null && options.containsKey(Option.ServiceMode)) {

            Boolean sMode = (Boolean) options.get(Option.ServiceMode);
            serviceMode = sMode == null ? defaultValue : sMode;

        } else {

            serviceMode = defaultValue;
        }

        return serviceMode;
    }

    // === Notifications ===

    private final ShakeDetector.Listener shakeListener = new ShakeDetector.Listener() {

        // A detected shake opens the report screen the same way as a report triggered from code,
        // with no prefilled info.
        @Override
        public void hearShake() {

            startReportActivity(ReportType.ShakeDevice, null);
        }
    };

    // Nothing happens while an SDK screen is already open or when the last activity cannot be
    // used. A recording stop is posted before the report activity starts, and background mode is
    // set only after startActivity succeeds.
    private void startReportActivity(ReportType reportType, SendBundleInfo sendInfo) {

        if (SessionManager.getInstance().getRecordingGate().isSdkScreenOpen()) {

            return;
        }

        Activity currentActivity = getLastActivity();

        if (!ViewUtils.canBeUsed(currentActivity)) {

            JalvibexLogger.logWarning(logTag, "mLastActivity is not valid in Jalvibex.mShakeListener.hearShake()");
            return;
        }

        stopRecordingAsync();

        Intent sendActivityIntent = SendBundleActivity.getIntent(currentActivity, sendInfo);
        try {

            currentActivity.startActivity(sendActivityIntent);

            setBackgroundMode(true);

        } catch (Exception exception) {

            JalvibexLogger.logError(logTag, "Failed to start SendBundleActivity", exception);

            // If the activity cannot start, the report is sent directly: a blank Medium report
            // when none was given, typed as Bug unless a type is already set, with the reporter
            // email and a screenshot, followed by a toast.
            if (null == sendInfo) {

                sendInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(), "", "", IssueSeverity.Medium);
            }

            if (sendInfo.Type == null) {

                sendInfo.Type = Report.Type.Bug;
            }

            sendInfo.Email = SessionManager.getInstance().getReporterEmail();

            sendReport(sendInfo, true);

            Toast.makeText(currentActivity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    // A fresh first activity (no saved state) lets the screen capture remove existing fragments;
    // activityListener.onActivityCreated turns this off when an activity is restored from saved
    // state.
    private final AppLifecycleListener firstActivityListener = new AppLifecycleListener() {

        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {

            if (savedInstanceState == null) {

                ScreenCapture.getInstance().setRemoveExistingFragments(true);
            }
        }
    };

    private final ActivityLifecycleListener activityListener = new ActivityLifecycleListener() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // When listeners are on or a capture start is pending, the new activity becomes the
            // capture target, and activityTransition stops onActivityStarted from starting capture
            // a second time.
            synchronized (lock)
            {
                if (savedInstanceState != null) {

                    ScreenCapture.getInstance().setRemoveExistingFragments(false);
                }

                if (state == AppState.ListenersResumed ||
                        state == AppState.WaitingForStoragePermission ||
                        state == AppState.ScreenCaptureResumeStarted) {

                    startCaptureAsync(activity);
                    activityTransition = true;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

            // lastActivity is only filled here when it is empty; onActivityResumed replaces it on
            // every resume.
            if (null == getLastActivity()) {
                lastActivity = new WeakReference<>(activity);
            }

            if (null != SessionManager.getInstance().getTouchOverlay()) {

                SessionManager.getInstance().getTouchOverlay().onActivityStarted(activity);
            }

            synchronized(lock) {

                if (!activityTransition) {

                    if (state == AppState.ListenersResumed ||
                            state == AppState.WaitingForStoragePermission ||
                            state == AppState.ScreenCaptureResumeStarted) {

                        startCaptureAsync(activity);

                    } else {

                        // Outside a capture start, an activity start with no SDK screen open ends
                        // background mode and starts capture again.
                        if (!SessionManager.getInstance().getRecordingGate().isSdkScreenOpen() && backgroundMode) {

                            setBackgroundMode(false);
                            startCaptureAsync(activity);
                        }
                    }
                }

                // Once capture has finished starting, each activity start refreshes the
                // notification.
                if(state == AppState.ScreenCaptureResumeFinished){

                    updateNotification();
                }
            }

            SessionManager.getInstance().getWebViewHooks().getActivityCallbacks().onActivityStarted(activity);

            if (null != SessionManager.getInstance().getStateMonitor()) {

                SessionManager.getInstance().getStateMonitor().trackActivity(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

            lastActivity = new WeakReference<>(activity);

            if (null != SessionManager.getInstance().getTouchOverlay()) {

                SessionManager.getInstance().getTouchOverlay().onActivityResumed(activity);
            }

            if (recorder != null) {

                recorder.getActivityLifecycleCallbacks().onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

            if (null != SessionManager.getInstance().getTouchOverlay()) {

                SessionManager.getInstance().getTouchOverlay().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

            if (null != SessionManager.getInstance().getTouchOverlay()) {

                SessionManager.getInstance().getTouchOverlay().onActivityStopped(activity);
            }

            if (recorder != null) {

                recorder.getActivityLifecycleCallbacks().onActivityStopped(activity);
            }

            // Cleared under lock so the next onActivityStarted can start capture again.
            synchronized(lock) {

                activityTransition = false;
            }

            if(null != events){

                // When the tracker counts no open activities, the notification is hidden.
                if(events.getOpenActivityCount() == 0) {

                    notificationHelper.hide(getApplication());
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            synchronized (lock) {

                // Destroying the permission activity while capture is still starting restarts
                // capture from the last activity.
                if (activity instanceof RequestPermissionsActivity && (state == AppState.ListenersResumed
                        || state == AppState.WaitingForStoragePermission
                        || state == AppState.ScreenCaptureResumeStarted)) {

                    restartFromLastActivity();
                }
            }
        }
    };

    // Shows the notification only when the notification trigger is enabled and either an activity
    // is open or the library was launched from an activity that is still usable; it never hides
    // the notification itself.
    private void updateNotification() {

        Activity activity = lastActivity == null ? null : lastActivity.get();

        boolean shouldShowNotification = events.getOpenActivityCount() > 0 || (launchedFromActivity && ViewUtils.canBeUsed(activity));

        if (SessionManager.getInstance().getReportConfig().isNotificationTrigger() && shouldShowNotification) {

            notificationHelper.show(getApplication());
        }
    }

    // Merges trace events from every listener, then from JalvibexUnityAdapter, then lets the
    // session add the disk memory level. Later putAll calls overwrite earlier entries that have
    // the same key.
    private final SystemTraceSource traceProvider = new SystemTraceSource() {

        @Override
        public HashMap<String, TraceEvent> getTraceEvents() {

            HashMap<String, TraceEvent> traceEvents = new HashMap<>();

            for (TraceEventProvider provider : listeners) {

                HashMap<String, TraceEvent> providerTraceEvents = provider.getTraceEvents();

                if (providerTraceEvents != null) {

                    traceEvents.putAll(providerTraceEvents);
                }
            }

            HashMap<String, TraceEvent> unityTraceEvents = JalvibexUnityAdapter.getEventsState();

            if (unityTraceEvents != null) {

                traceEvents.putAll(unityTraceEvents);
            }

            SessionManager.getInstance().putDiskMemoryLevel(traceEvents);

            return traceEvents;
        }
    };

    // Wrapper that lets pendingServiceMode be null when no change is pending, which a bare boolean
    // could not express.
    private static class ServiceModeFlag {

        final boolean serviceMode;

        public ServiceModeFlag(boolean serviceMode) {

            this.serviceMode = serviceMode;
        }
    }
}
