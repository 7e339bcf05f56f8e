/*
 * Holds the single process-wide SDK session and the objects its components share: the options map,
 * preference and resource stores, report and video settings, executors, event recorder and crash
 * handler. initialize must run first: it copies the caller's options, creates the stores once,
 * builds RecordingOptions and VideoSettings from those options, then fires the ready callback.
 * Every option read goes through typed getters that lock the options map and fall back to the
 * given default when a key is absent or holds another type. Disk memory level, service mode and
 * the pause flags are tracked here and decide the video recording type, the screenshot result and
 * the capture trace events. A network listener keeps the last reported network name for
 * getNetworkType.
 */
package com.jalvibex.library;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoRecordingType;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SynchronizedSdkPreferences;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.AppStateUtils;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Size;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ValueHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class controls the entire collection of Jalvibex SDK components.
 * All the means of data capture, alerting, data serialization, etc. are referenced from here.
 */
public class SessionManager
{
    /** The list of Activity classes used as a part of the SDK session. */
    public static final List<Class<? extends Activity> > activityClasses =
            Collections.unmodifiableList(
                    Arrays.asList(
                            SendBundleActivity.class,
                            EditScreenshotActivity.class,
                            RequestPermissionsActivity.class,
                            FeedbackActivity.class
                    )
            );

    /** Log tag */
    private static final String tag = SessionManager.class.getSimpleName();

    /** The instance of SessionManager which is created only once. */
    private static SessionManager instance;

    /** Options were set by user and initial settings used to manage the session. */
    private final HashMap<String, Object> options = new HashMap<>();

    /** References to objects shared by different components of the SDK. */
    private volatile WeakReference<Application> applicationRef;

    /**
     * isPaused and isPausedOrBlocked dereference this gate, so setRecordingGate must run before
     * either is called.
     */
    private volatile ActivityTracker recordingGate;
    /**
     * Created only on the first initialize and kept afterwards; isReady checks that it exists.
     */
    private volatile ResourceStore mediaStore;
    /**
     * Rebuilt on every initialize; while it is null, getVideoRecordingType returns None.
     */
    private volatile VideoSettings videoSettings;
    /**
     * Created only on the first initialize; it backs the session kill list, user attributes,
     * reporter email and screenshot flags used below.
     */
    private volatile com.jalvibex.library.resourcestore.SdkPreferences sessionStore;
    private volatile PersistentCompositeVideoInfo videoInfo;
    /**
     * Replaceable through setDeviceInfo; updateDiskMemoryLevel does nothing while it is null.
     */
    private volatile DeviceInfoProvider deviceInfo;

    private final com.jalvibex.library.events.buffer.EventRecorder eventRecorder = new com.jalvibex.library.events.buffer.EventRecorder();
    private final com.jalvibex.library.crash.CrashHandler crashHandler = new com.jalvibex.library.crash.CrashHandler();
    /**
     * Single-thread executor, so background tasks run one at a time in submission order.
     */
    private final ScheduledThreadPoolExecutor backgroundExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Separate single thread, so uploads run in order and do not wait behind background tasks.
     */
    private final ScheduledThreadPoolExecutor uploadExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * When set with a non-null DiskMemoryLevel, that level replaces the measured one in
     * updateDiskMemoryLevel.
     */
    private volatile JalvibexEnvironmentTestSettings testSettings;
    /**
     * Replaced wholesale by buildReportConfig, while setServiceMode changes its trigger flags in
     * place.
     */
    private volatile RecordingOptions reportConfig;
    /**
     * Chosen in initVideoRecorder, adjusted by setServiceMode and merged into the result of
     * getVideoRecordingType.
     */
    private volatile NoVideoReason noVideoReason;
    /**
     * Stays null until the first updateDiskMemoryLevel call.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;
    private volatile boolean manuallyPaused;
    /**
     * Read from the ServiceMode option on initialize; while true it turns off the shake and
     * notification triggers and gives LaunchedFromService as the no-video reason.
     */
    private volatile boolean serviceMode; // launched from service
    /**
     * Both load flags are written together by setNativeLibrariesLoaded.
     */
    private volatile boolean nativeLibrariesLoaded;
    private volatile boolean ndkLibraryLoaded;

    private com.jalvibex.library.events.SystemInfoPoller systemInfoPoller;
    private volatile com.jalvibex.library.events.touch.TouchOverlay touchOverlay;
    private final com.jalvibex.library.hiding.InputHistory stateMonitor;
    private final ReentrantLock lock = new ReentrantLock();
    private final com.jalvibex.library.webview.WebViewHooks webViewHooks;
    private final com.jalvibex.library.feedback.FeedbackManager feedbackManager;
    private final JalvibexAppearance appearance = new JalvibexAppearance();

    /**
     * True when sessionId is found in the stored kill list, or after registerSession.
     */
    private volatile boolean sessionRegistered;
    /**
     * Either set directly through setUuid or derived by generateUuid.
     */
    private volatile String uuid = null;

    /**
     * Passed to initialize; registerSession does nothing while it is null.
     */
    private volatile String           sessionId;

    /**
     * Called at the end of every initialize, so it must be set before initialize to be notified.
     */
    private Callback readyCallback;
    /**
     * Written by networkListener and parsed by getNetworkType.
     */
    private volatile String networkType;
    /**
     * A holder rather than a plain String, so a null wrapper type is cached as well and options
     * are read only once.
     */
    private ValueHolder<String> wrapperInfoHolder;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the method
     * modifier and the inner block both lock SessionManager.class, so concurrent first calls
     * create only one.
     */
    public static synchronized SessionManager getInstance()
    {
        if (instance == null)
        {
            synchronized (SessionManager.class)
            {
                if (instance == null)
                    instance = new SessionManager(); // Instantiate the instance in case it is not created yet
            }
        }

        return instance;
    }

    /**
     * The state and the InputHistory share one JalvibexState; everything that needs an Application
     * waits for initialize.
     */
    private SessionManager()
    {
        this.deviceInfo = new DeviceInfoProvider();

        state = new JalvibexState();
        stateMonitor = new com.jalvibex.library.hiding.InputHistory(state);
        webViewHooks = new com.jalvibex.library.webview.WebViewHooks();
        feedbackManager = new com.jalvibex.library.feedback.FeedbackManager();
    }

    /**
     * The order matters: options are copied first because every later step reads them, serviceMode
     * is read before buildReportConfig because trigger and storage defaults depend on it, and
     * sessionStore must exist before isSessionListed and the ResourceStore. A repeat call replaces
     * options, config, video settings and video info but keeps the stores created the first time.
     */
    public void initialize( Application application, final HashMap<String, Object> _options, String id )
    {
        synchronized ( options )
        {
            // Options from an earlier initialize are dropped; with null _options the map stays
            // empty and every getter returns its default.
            options.clear();

            if (_options != null) options.putAll( _options );
        }
        this.sessionId = id;
        this.applicationRef = new WeakReference<>(application);

        this.serviceMode = getBooleanObject("ServiceMode", false);
        buildReportConfig();

        if ( sessionStore == null )
            this.sessionStore = new SynchronizedSdkPreferences( application );

        // Needs sessionStore, which is why it runs after the store is created.
        this.sessionRegistered = isSessionListed( id );
        if ( mediaStore == null )
            this.mediaStore = new ResourceStore( application, sessionStore );

        // A fresh video info object each call, backed by the same preferences store.
        this.videoInfo = new PersistentCompositeVideoInfo( this.sessionStore );

        this.feedbackManager.initialize( this.mediaStore );

        initVideoRecorder();

        // Verbose SDK logging follows the debug option, default false.
        JalvibexLogger.verbose = getBooleanObject("debug", false);

        if (this.readyCallback != null) {
            this.readyCallback.onReady();
        }
    }

    /**
     * Each value comes from an option with a default; for example, with no MaxRecordingTime option
     * the limit is 60. UseSdCard is forced off on a restricted device and otherwise defaults to
     * the opposite of serviceMode, so service mode uses internal storage unless told otherwise.
     * ScreenshotEnabled passes null when the option is absent or not a Boolean.
     */
    private void buildReportConfig()
    {
        reportConfig = new RecordingOptions.RecordingOptionsBuilder()
                .withMaxGenerations(100)
                .withMaxFragmentGapSeconds(10)
                .withMaxRecordingTime( getInt("MaxRecordingTime", 60) )
                .withShakeTriggerEnabled( isShakeTriggerEnabled( serviceMode ) )
                .withNotificationTrigger( isNotificationTriggerEnabled( serviceMode ) )
                .withCrashReportEnabled( getBoolean("CrashReport", true)  )
                .withNdkCrashReportEnabled( getBoolean("NdkCrashReport", false) ) 
                .withExternalStorageEnabled( AppStateUtils.isRestrictedDevice( getApplication() ) ? false : getBoolean( "UseSdCard", !serviceMode ) )
                .withLogLevel       ( getLogLevel("LogLevel", JalvibexLogLevel.Verbose) )
                .withNetworkEnabled ( getBoolean("MonitorNetwork", true)  )
                .withMaxFileSize    ( getInt("bodySizeLimit", com.jalvibex.library.network.NetworkUtils.MAX_CAPTURE_SIZE) )
                .withMaxSendRetries     ( getInteger("MaxDataSize", 50) )
                .withWifiOnly  ( getBooleanObject("WifiOnlyUpload", false) )
                .withSeverityEnabled  ( getBooleanObject("JalvibexReportPrioritySelector", false) )
                .withDefaultSeverity(   getIssueSeverity("JalvibexDefaultBugPriority", IssueSeverity.High)   )
                .withDefaultCrashSeverity(   getIssueSeverity("JalvibexDefaultCrashPriority", IssueSeverity.Blocker)   )
                .withLogCaptureEnabled( getBooleanObject("CaptureLogs", true) )
                .withScreenshotEnabled( getBooleanObject("ScreenshotEnabled", null) )
                .withRecordHttpBodyWithoutType( getBoolean("RecordHttpBodyWithoutType", false) )
                .build();
    }

    /**
     * Picks the no-video reason and builds VideoSettings; a MaxRecordingTime of 0 or -5 becomes
     * 60, while 120 is kept.
     */
    private void initVideoRecorder()
    {
        int maxRecordingTime = getInt("MaxRecordingTime", 60);
        if (maxRecordingTime <= 0) {
            maxRecordingTime = 60;
        }

        // The first matching case wins: an OS below Lollipop, then VideoEnabled set to false, then
        // service mode; for example, service mode with VideoEnabled false gives SdkDisabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.setNoVideoReason(NoVideoReason.UnsupportedOs);

        } else if (!getBooleanObject("VideoEnabled", true)) {
            this.setNoVideoReason(NoVideoReason.SdkDisabled);

        } else if (this.serviceMode) {
            this.setNoVideoReason(NoVideoReason.LaunchedFromService);

        } else {
            this.setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }

        // Hardware acceleration is the inverse of ExtendedVideoMode, and getVideoRecordingType
        // maps true to ViewDrawingCache and false to MediaProjection; VideoScale accepts Float or
        // Double values.
        this.videoSettings = new VideoSettings.VideoSettingsBuilder()
                .withFormat("mp4")
                .withFrameRate(30)
                .withFrameRateMode( getFrameRate("FrameRate", FrameRate.High) )
                .withAudioChannels(10)
                .withKeyFrameInterval(10)
                .withMaxVideoDuration( maxRecordingTime )
                .withBitrate( maxRecordingTime )
                .withCodec(VideoSettings.VideoCodec.H264)
                .withOrientation(Orientation.Mixed)
                .withHardwareAcceleration(   !getBoolean("ExtendedVideoMode", false)   )
                .withScale( getFloat("VideoScale", 1.0f) )
                .build();

        // The layout is sized from the device's default video size and its offsets for the current
        // application.
        final Size videoSize = this.deviceInfo.getDefaultVideoSize( this.getApplication() );
        this.videoSettings.updateLayout(videoSize, this.deviceInfo.getMinOffset( this.getApplication() ), this.deviceInfo.getVideoOffset( this.getApplication() )  );
    }

    /**
     * Becomes true once initialize has created both stores and stays true, since neither store is
     * ever cleared.
     */
    public boolean isReady()
    {
        return mediaStore != null && sessionStore != null;
    }

    /**
     * Before initialize there is no config, so the network capture default applies.
     */
    public int getMaxDataSize()
    {
        return reportConfig == null ? com.jalvibex.library.network.NetworkUtils.MAX_CAPTURE_SIZE : reportConfig.getMaxFileSize();
    }
    
    String getSessionId() { 
    	return sessionId;
    }
    
    // current data capturing state
    public final JalvibexState state;

    public JalvibexAppearance getAppearance()
    {
        return appearance;
    }
    
    public boolean isNativeLibrariesLoaded()
    {
        return nativeLibrariesLoaded;
    }

    public boolean isNdkLibraryLoaded()
    {
        return ndkLibraryLoaded;
    }

    public void setNativeLibrariesLoaded( final boolean nativeLibrariesLoaded, final boolean ndkLibraryLoaded )
    {
        this.nativeLibrariesLoaded = nativeLibrariesLoaded;
        this.ndkLibraryLoaded = ndkLibraryLoaded;
    }

    public boolean isSessionRegistered()
    {
        return sessionRegistered;
    }

    /**
     * Adds this session id to the persisted kill list at most once, starting a new list when none
     * is stored, then marks the session registered; before initialize or without an id it does
     * nothing.
     */
    public void registerSession()
    {
        if ( sessionStore == null || sessionId == null )
            return;
        List<String> sessionIdList = sessionStore.getKillSdkList();
        if ( sessionIdList == null )
            sessionIdList = new ArrayList<>();
        if ( !sessionIdList.contains( sessionId ) )
            sessionIdList.add( sessionId );

        sessionStore.setKillSdkList( sessionIdList );
        sessionRegistered = true;
    }

    /**
     * A missing stored list counts as not listed.
     */
    private boolean isSessionListed(String sessionId)
    {
        final List<String> sessionIdList = sessionStore.getKillSdkList();
        return sessionIdList != null && sessionIdList.contains(sessionId);
    }

    public com.jalvibex.library.feedback.FeedbackManager getFeedbackManager()
    {
        return feedbackManager;
    }
    
    /**
     * Measures the level on first use, then writes it under disk_memory_level into the given map,
     * stamped with the current time.
     */
    public void putDiskMemoryLevel( final HashMap<String, TraceEvent> map )
    {
        if ( diskMemoryLevel == null )
            this.updateDiskMemoryLevel(false);
        
        TraceEvent event = new TraceEvent(System.currentTimeMillis());
        event.value = this.diskMemoryLevel.toString();
        map.put("disk_memory_level", event);
    }

    public DiskMemoryLevel getDiskMemoryLevel()
    {
        return this.diskMemoryLevel;
    }

    /**
     * For example, with the current level Low and a Normal measurement, a call with force false
     * returns and the level stays Low, while force true moves it to Normal and records that
     * change.
     */
    public void updateDiskMemoryLevel(final boolean force)
    {
        if (this.deviceInfo == null)
            return;
            
        DiskMemoryLevel newLevel = this.deviceInfo.getDiskMemoryLevel();

        // A test override replaces the device reading before the sticky rule is applied.
        if (this.testSettings != null && this.testSettings.DiskMemoryLevel != null)
            newLevel = this.testSettings.DiskMemoryLevel;

        // unless forced, a level that dropped below normal does not go back to normal
        if (!force && !DiskMemoryLevel.isNormal(this.diskMemoryLevel) && newLevel == DiskMemoryLevel.Normal)
            return;

        // A trace is recorded only on a change, so repeated equal readings add no events; Low and
        // Critical also produce a warning.
        if (this.diskMemoryLevel != newLevel)
        {
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = newLevel.toString();
            this.getEventRecorder().putTrace("disk_memory_level", event);

            if (newLevel == DiskMemoryLevel.Low)
                Log.w(Jalvibex.tag, "Running low on disk memory, disabling video and logs.");
            else if (newLevel == DiskMemoryLevel.Critical)
                Log.w(Jalvibex.tag, "We completely run out of disk space.");
        }

        this.diskMemoryLevel = newLevel;
    }

    public boolean isServiceMode()
    {
        return serviceMode;
    }

    /**
     * Does nothing when the value is unchanged. Entering service mode sets LaunchedFromService
     * unless the current reason is stable; leaving it undoes only LaunchedFromService. It
     * dereferences noVideoReason and reportConfig, so initialize must run first.
     */
    public void setServiceMode(final boolean value)
    {
        if ( this.serviceMode == value )
            return;
        if ( value && !this.getNoVideoReason().isStable() )
            this.setNoVideoReason(NoVideoReason.LaunchedFromService);
        else if ( !value && getNoVideoReason() == NoVideoReason.LaunchedFromService )
            this.setNoVideoReason(NoVideoReason.RecordingNotStarted);
        this.serviceMode = value;
        // Recomputed on the existing config so the triggers follow the new mode without a full
        // rebuild.
        this.reportConfig.setNotificationTrigger( isNotificationTriggerEnabled( this.serviceMode ) );
        this.reportConfig.setShakeTriggerEnabled( isShakeTriggerEnabled( this.serviceMode ) );
    }


        /**
         * On only outside service mode and unless the NotificationBarTrigger option is false.
         */
        private boolean isNotificationTriggerEnabled(boolean serviceMode) {
            return !serviceMode && getBoolean("NotificationBarTrigger", true);
        }

    /**
     * On only outside service mode and unless the ShakeToReport option is false.
     */
    private boolean isShakeTriggerEnabled(boolean serviceMode) {
        return !serviceMode && getBoolean("ShakeToReport", true);
    }


    public com.jalvibex.library.webview.WebViewHooks getWebViewHooks()
    {
        return webViewHooks;
    }

    public com.jalvibex.library.events.SystemInfoPoller getSystemInfoPoller()
    {
        return systemInfoPoller;
    }

    void setSystemInfoPoller( com.jalvibex.library.events.SystemInfoPoller systemInfoPoller )
    {
        this.systemInfoPoller = systemInfoPoller;
    }
    
    public com.jalvibex.library.events.touch.TouchOverlay getTouchOverlay() {
    	return touchOverlay;
    }
    
    void setTouchOverlay( com.jalvibex.library.events.touch.TouchOverlay touchOverlay ) { 
    	this.touchOverlay = touchOverlay; 
    } 

    public com.jalvibex.library.hiding.InputHistory getStateMonitor() {
    	return stateMonitor; 
    } 
    
    public ReentrantLock getLock() { 
    	return lock; 
    } 

    /**
     * Paused by the user or because the current screen is sensitive; isPausedOrBlocked also counts
     * a paused ScreenCapture.
     */
    public boolean isPaused() {
        return this.manuallyPaused || this.recordingGate.isCurrentScreenSensitive();
    }
    
    public boolean isPausedOrBlocked() {
        return this.manuallyPaused || this.recordingGate.isCurrentScreenSensitive() || com.jalvibex.library.capture.ScreenCapture.getInstance().isPaused();
    }

    /**
     * Records a capture trace right away so the event timeline shows the change.
     */
    public void setManuallyPaused(boolean isPaused)
    {
        this.manuallyPaused = isPaused;
        this.notifyCaptureState();
    }

    public boolean isManuallyPaused()       { return this.manuallyPaused; }
    /**
     * Writes Paused or Active under the capture key, using the wider isPausedOrBlocked test.
     */
    public void notifyCaptureState()    { 
        TraceEvent event = new TraceEvent( System.currentTimeMillis() ).withValue(this.isPausedOrBlocked()
                ? com.jalvibex.library.events.buffer.EventRecorder.ActivityState.Paused.toString()
                : com.jalvibex.library.events.buffer.EventRecorder.ActivityState.Active.toString());
        eventRecorder.putTrace("capture", event);
    }

    public ActivityTracker getRecordingGate()
    {
        return recordingGate;
    }
    public void setRecordingGate( final ActivityTracker recordingGate )
    {
        this.recordingGate = recordingGate;
    }


    /**
     * Null before initialize, or once the weakly held Application is collected.
     */
    public Application getApplication()
    {
        return this.applicationRef == null ? null : this.applicationRef.get();
    }

    public ScheduledThreadPoolExecutor getBackgroundExecutor() { return backgroundExecutor; }

    public ScheduledThreadPoolExecutor getUploadExecutor() { return uploadExecutor; }

    public ResourceStore getMediaStore() {
        return mediaStore;
    }

    public VideoSettings getVideoSettings()
    {
        return videoSettings;
    }

    public com.jalvibex.library.resourcestore.SdkPreferences getSessionStore() {
        return sessionStore;
    }

    public DeviceInfoProvider getDeviceInfo()
    {
        return this.deviceInfo;
    }


    public PersistentCompositeVideoInfo getVideoInfo()
    {
        return videoInfo;
    }

    public com.jalvibex.library.events.buffer.EventRecorder getEventRecorder() {
        return this.eventRecorder;
    }

    public com.jalvibex.library.crash.CrashHandler getCrashHandler()
    {
        return this.crashHandler;
    }

    public RecordingOptions getReportConfig()
    {
        return this.reportConfig;
    }

    /**
     * Stores the option, then rebuilds the whole config so UseSdCard is read again, and only then
     * updates the feedback messages path, which follows the new setting.
     */
    void setUseSdCardOption(boolean isEnabled)
    {
        synchronized ( this.options )
        {
            this.options.put("UseSdCard", isEnabled);
        }
        
        this.buildReportConfig();
        this.feedbackManager.updateMessagesPath();
    }

    /**
     * Builds a snapshot of platform, app, hardware and SDK details. On a restricted device the SD
     * card figures, battery, charging state and Wi-Fi name are left unset.
     */
    public Environment buildEnvironment(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        String locale = Locale.getDefault().toString();

        Environment env = new Environment();
        env.platform = new Environment.Platform();
        env.platform.version = String.valueOf(android.os.Build.VERSION.SDK_INT);
        env.platform.release_name = android.os.Build.VERSION.RELEASE;
        env.platform.type = "android";

        env.platform.disk_free = deviceInfo.getAvailableInternalStorage();
        env.platform.disk_total = deviceInfo.getTotalInternalStorage();

        if (!AppStateUtils.isRestrictedDevice(context))
        {
            env.platform.sd_card_free = deviceInfo.getAvailableExternalStorage();
            env.platform.sd_card_total = deviceInfo.getTotalExternalStorage();
        }

        env.platform.supported_abis = DeviceInfoProvider.getAbis();

        env.platform.mem = new Environment.Memory();
        int totalRam = deviceInfo.getTotalMemory(context);
        // A total of 0 leaves both system memory fields unset.
        if (totalRam != 0)
        {
            env.platform.mem.system_total = totalRam;
            env.platform.mem.system_free = deviceInfo.getAvailableMemory(context);
        }
        env.platform.mem.app_total = deviceInfo.getMemoryClass(context);

        env.platform.locale = locale;

        // Locale categories and the chosen locale list need API level N.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N )
        {
            env.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            env.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getLocales();
            env.platform.locale_extended_info.display_locale = Locale.getDefault( Locale.Category.DISPLAY ).toString();
            env.platform.locale_extended_info.format_locale = Locale.getDefault( Locale.Category.FORMAT ).toString();
        }

        env.app = new Environment.App();
        env.app.package_id = context.getApplicationContext().getPackageName();
        env.app.version = deviceInfo.getVersionName(context);
        env.app.build = String.valueOf(deviceInfo.getVersionCode(context));
        env.app.instant = AppStateUtils.isInstantApp( context );

        env.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Tests the debuggable bit of the manifest flags, for example flags 0x2 with
        // FLAG_DEBUGGABLE 0x2 gives true.
        env.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        env.app.debugger_attached = Debug.isDebuggerConnected();
        env.app.debug = com.jalvibex.library.util.BuildConfigHelper.isDebug( context );

        env.app.build_type = com.jalvibex.library.util.BuildConfigHelper.getBuildType( context );
        env.app.build_flavor = com.jalvibex.library.util.BuildConfigHelper.getFlavor( context );

        env.app.locale = locale;
        env.app.mdm_config = DeviceInfoProvider.hasWorkProfile( context );

        env.hardware = new Environment.Hardware();
        env.hardware.model = Build.MODEL;
        env.hardware.manufacturer = Build.MANUFACTURER;

        if (!AppStateUtils.isRestrictedDevice(context))
        {
            env.hardware.battery = deviceInfo.getBatteryLevel(context);
            env.hardware.charging = deviceInfo.isPlugged(context);
            env.hardware.wifi = deviceInfo.getWifiSsid(context);
        }

        env.hardware.carrier = deviceInfo.getNetworkOperatorName(context);
        env.hardware.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        env.hardware.device_id = getSessionStore().getAppId();
        env.hardware.screen = new Environment.Screen();
        env.hardware.screen.width = deviceInfo.getScreenSize(context).x;
        env.hardware.screen.height = deviceInfo.getScreenSize(context).y;
        env.hardware.screen.scale = deviceInfo.getDensityScale(context);
        env.hardware.screen.density = displayMetrics.density;
        env.hardware.screen.density_dpi = displayMetrics.densityDpi;
        env.hardware.screen.xdpi = displayMetrics.xdpi;
        env.hardware.screen.ydpi = displayMetrics.ydpi;
        env.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityBucket( displayMetrics );
        env.hardware.screen.scaled_density = displayMetrics.scaledDensity;
        env.hardware.name = deviceInfo.getBluetoothName(context);

        env.sdk = new Environment.Sdk();
        env.sdk.version = "1.11.11";
        env.sdk.build = "4b607d55";
        // The options map is attached under its lock, like every other read of it.
        synchronized ( this.options )
        {
            env.sdk.options = this.options;
        }

        return env;
    }

    /**
     * Builds a name-based UUID from "studioUuid|versionName|versionCode", so the same studio id
     * and app version always give the same UUID, while a new version code gives a different one;
     * getBytes uses the platform default charset.
     */
    public void generateUuid( final String studioUuid )
    {
        final String appversion = this.deviceInfo.getVersionName( this.getApplication() ) + "|" + String.valueOf( this.deviceInfo.getVersionCode( this.getApplication() ) );
        uuid = UUID.nameUUIDFromBytes( ( studioUuid + "|" + appversion ).getBytes() ).toString();
    }

    public void setUuid( String uuid )
    {
        this.uuid = uuid;
    }

    public String getUuid()
    {
        return this.uuid;
    }

    /**
     * Null when the CustomBuildUuid option is absent or not a String.
     */
    String getCustomBuildUuid()
    {
        return getString( "CustomBuildUuid", null );
    }

    /**
     * Passes the VideoEnabled option, default true, through the config's resolveFlag, so it needs
     * a built config.
     */
    public boolean isVideoEnabled() {
        return reportConfig.resolveFlag(getBoolean("VideoEnabled", true));
    }

    public void setNoVideoReason(NoVideoReason value)
    {
        this.noVideoReason = value;
    }

    /**
     * No video when there are no video settings or disk memory is below normal; otherwise the
     * no-video reason is merged with the capture method the hardware acceleration flag implies.
     */
    public VideoRecordingType getVideoRecordingType()
    {
        if (this.videoSettings == null)
            return VideoRecordingType.None;

        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return VideoRecordingType.None;

        return VideoRecordingType.merge(
                this.getNoVideoReason().getVideoRecordingType(),
                this.videoSettings.isHardwareAccelerated() ? VideoRecordingType.ViewDrawingCache : VideoRecordingType.MediaProjection
        );
    }

    public NoVideoReason getNoVideoReason()
    { 
        return noVideoReason;
    }

    /**
     * Asks only when external storage is enabled and write permission is not yet granted.
     */
    public boolean shouldRequestStoragePermission()
    {
        return this.getReportConfig().isExternalStorageEnabled()
                && !RequestPermissionsActivity.isPermissionGranted(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when no screenshot is flagged, when disk memory is below normal, or in video
     * mode with video disabled; otherwise it prefers the last captured frame and falls back to the
     * stored initial screenshot.
     */
    public Bitmap getScreenshot()
    {
        if ( !getSessionStore().hasScreenshot() )
            return null;
        if ( !DiskMemoryLevel.isNormal( getDiskMemoryLevel() ) )
            return null;

        // An independent screenshot means SingleFrame mode, which ignores the video flag; only
        // Video mode needs isVideoEnabled.
        if ( ( getSessionStore().isScreenshotIndependent() ? com.jalvibex.library.capture.RecordingMode.SingleFrame : com.jalvibex.library.capture.RecordingMode.Video ) == com.jalvibex.library.capture.RecordingMode.Video && !isVideoEnabled() )
            return null;

        final Bitmap frame  = com.jalvibex.library.capture.ScreenCapture.getInstance().getLastFrame();
        if (frame != null)
            return frame;

        Bitmap bitmap = this.getMediaStore().getInitialScreenshot();
        if ( bitmap == null )
            JalvibexLogger.logWarning(tag, "Screenshot file does not exist and HaveScreenshot preference is true" );
        return bitmap;
    }

    /**
     * The email is saved in preferences first and then passed with this manager to AppInfoStore.
     */
    public void setReporterEmail( String email )
    {
        getSessionStore().setReporterEmail( email );
        AppInfoStore.storeAppInfo( this, email );
    }
    public String getReporterEmail()
    {
        return getSessionStore().getReporterEmail();
    }

    /**
     * A null or empty key is ignored, a null value removes the key, and other values are converted
     * by JsonUtils; the attributes object is written back even when the update throws.
     */
    public void putAttribute( String key, Object object )
    {
        if ( StringUtils.isNullOrEmpty( key ) )
            return;

        JSONObject attributes = getSessionStore().getUserAttributes();
        if ( null == attributes )
            attributes = new JSONObject();

        try
        {
            if ( null == object )
                attributes.remove( key );
            else
                attributes.put( key, com.jalvibex.library.c.JsonUtils.toJsonValue( object ) );
        }
        catch (JSONException e)
        {
            JalvibexLogger.logError(tag, "Failed to update attributes json", e );
        }
        getSessionStore().setUserAttributes( attributes );
    }
    /**
     * Returns null for a null or empty key, an absent key, or a read failure; no stored object
     * counts as empty.
     */
    public Object  getAttribute( String key )
    {
        if ( StringUtils.isNullOrEmpty( key ) )
            return null;

        JSONObject attributes = getSessionStore().getUserAttributes();
        if ( null == attributes )
            attributes = new JSONObject();

        if ( !attributes.has( key ) )
            return null;
        try
        {
            return  attributes.get( key );
        }
        catch (JSONException e)
        {
            return null;
        }
    }
    public void    clearAttributes()
    {
        getSessionStore().clearUserAttributes();
    }


    public com.jalvibex.library.events.EventListener getNetworkListener() {
        return networkListener;
    }

    public DeviceInfoProvider.NetworkType getNetworkType()
    {
        return DeviceInfoProvider.NetworkType.fromName( networkType );
    }

    /**
     * Read from the options once and cached, so later option changes do not affect the result.
     */
    public String getWrapperType()
    {
        if (wrapperInfoHolder == null)
        {
            wrapperInfoHolder = new ValueHolder<>(readWrapperType());
        }

        return wrapperInfoHolder.value;
    }

    /**
     * Expects wrapper_info as a Map whose type entry is a String, so {type: "x"} gives "x"; any
     * other shape gives null.
     */
    private String readWrapperType()
    {
        if ( !options.containsKey( "wrapper_info" ) )
            return null;
        Object wrapperInfo = options.get( "wrapper_info" );

        if ( wrapperInfo instanceof Map )
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> wrapperInfoMap = (Map<String, Object>) wrapperInfo;
            wrapperInfo = wrapperInfoMap.get( "type" );

            if ( wrapperInfo instanceof String )
                return (String) wrapperInfo;
        }

        return null;
    }

    public interface Callback
    {
        void onReady();
    }

    void    setReadyCallback(Callback callback)
    {
        this.readyCallback = callback;
    }
    
    void setDeviceInfo( DeviceInfoProvider value )
    {
        this.deviceInfo = value;
    }

    /**
     * Returns the live map; the getters here lock on it while reading.
     */
    HashMap<String, Object> getOptions()
    {
        return options;
    }
    void                    setTestSettings( JalvibexEnvironmentTestSettings settings )
    {
        testSettings = settings;
    }

    // safe getters.

    public float        getFloat( final String key, float def )
    {
        synchronized ( options )
        {
            if ( !options.containsKey( key ) )                  return def;
            if ( options.get( key ) instanceof Float )          return (float) options.get( key );
            if ( options.get( key ) instanceof Double ) return (float) ((double) options.get( key ));
            return def;
        }
    }
    
    /**
     * Accepts the enum itself or an Integer mapped by fromIntValue; an Integer with no mapping
     * returns def.
     */
    public FrameRate    getFrameRate( final String key, FrameRate def )
    {
        synchronized ( options )
        {
            Object value;
            if ( !options.containsKey( key ) )     return def;
            value       = options.get( key );
            if ( value instanceof FrameRate )   return (FrameRate) value;
            if ( value instanceof Integer )     {
                final FrameRate result = FrameRate.fromIntValue( (Integer) value );
                if ( result != null )           return result;
            }
            return def;
        }
    }
    
    /**
     * The result is never null here, because def is boxed and returned whenever the key is absent
     * or not a Boolean.
     */
    public boolean      getBoolean( final String key, boolean def )
    {
        final Boolean result = this.getBooleanObject( key, def );
        return result == null ? def : result;
    }

    /**
     * Same rules as getFrameRate: the enum itself or a mapped Integer, otherwise def.
     */
    public JalvibexLogLevel   getLogLevel( final String key, JalvibexLogLevel def )
    {
        synchronized ( options )
        {
            Object value;
            if ( !options.containsKey( key ) )     return def;
            value       = options.get( key );
            if ( value instanceof JalvibexLogLevel )   return (JalvibexLogLevel) value;
            if ( value instanceof Integer )     {
                final JalvibexLogLevel result = JalvibexLogLevel.fromIntValue( (Integer) value );
                if ( result != null ) return result;
            }
            return def;
        }
    }
    
    /**
     * Same rules: an IssueSeverity or a mapped Integer, otherwise def.
     */
    public IssueSeverity   getIssueSeverity( final String key, IssueSeverity def )
    {
        synchronized ( options )
        {
            Object value;
            if ( !options.containsKey( key ) )     return def;
            value       = options.get( key );
            if ( value instanceof IssueSeverity )   return (IssueSeverity) value;
            if ( value instanceof Integer )     {
                final IssueSeverity result = IssueSeverity.fromIntValue( (Integer) value );
                if ( result != null ) return result;
            }
            return def;
        }
    }
    
    /**
     * Can return null when def is null, as with the ScreenshotEnabled option.
     */
    public Boolean           getBooleanObject( final String key, final Boolean def )
    { 
        Boolean result;
        synchronized ( options )
        {
            result = readBoolean( options, key, def );
        }
        return result;
    }

    /**
     * A null map, an absent key and a non-Boolean value all give the default; the string "true",
     * for example, gives the default.
     */
    public static Boolean readBoolean(Map<String, Object> sourceMap, String key,Boolean defaultValue)
    {
        if (sourceMap == null)
        {
            return defaultValue;
        }

        if (!sourceMap.containsKey(key))
        {
            return defaultValue;
        }

        if (sourceMap.get(key) instanceof Boolean)
        {
            return (Boolean)sourceMap.get(key);
        }

        return defaultValue;
    }

    /**
     * Only String values count; any other type gives def.
     */
    public String       getString( final String key, String def )
    {
        synchronized ( options )
        {
            if ( !options.containsKey( key ) )     return def;
            if ( options.get( key ) instanceof String )   return (String) options.get( key );
            return def;
        }
    }

    public int          getInt( final String key, int def )
    {
        final Integer result = this.getInteger( key, def );
        return result == null ? def : result;
    }
    
    /**
     * Only Integer values count, so a Long such as 5L gives def.
     */
    public Integer       getInteger( final String key, Integer def )
    {
        synchronized ( options )
        {
            if ( !options.containsKey( key ) )     return def;
            if ( options.get( key ) instanceof Integer )   return (Integer) options.get( key );
            return def;
        }
    }

    /**
     * Reacts only to network events and keeps the value as the network name, cast to String.
     */
    private final com.jalvibex.library.events.EventListener networkListener = new com.jalvibex.library.events.EventListener() {
        @Override
        public void onEvent(String name, Object value)
        {
            if ( "network".equals( name ) ) {
                networkType = (String) value;
            }
        }
    };
    
}
