/*
 * Samples device state as trace events: orientation, storage, battery, Bluetooth, RAM, network,
 * display density, CPU and multi-window mode. After enable, a single-thread scheduled executor
 * runs pollSystemInfo every 100 ms, or every 1000 ms in service mode, and each sample goes
 * straight to the session's event recorder. getTraceEvents instead runs one poll on the caller's
 * thread and gathers the samples into a map. Orientation from the timer and from
 * onScreenSizeChanged passes through updateOrientation, which posts a trace and, after the first
 * one, a change event. Each poll first checks for a native crash signal, and once a crash has been
 * handled every later poll returns at once.
 */
package com.jalvibex.library.events;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.DisplayOrientation;
import com.jalvibex.library.d.NativeCrashReporter;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.AppStateUtils;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CpuUsageCalculator;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SystemInfoPoller implements TraceEventProvider {
    private final static String TAG = SystemInfoPoller.class.getSimpleName();

    /**
     * One thread, so timer polls and the orientation updates posted by onScreenSizeChanged run one
     * at a time and in the order they were submitted.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Filled only by snapshot polls and captureOrientation; the same instance is returned from
     * every getTraceEvents call and is emptied by the next one.
     */
    private final HashMap<String, TraceEvent> traceEvents = new HashMap<String, TraceEvent>();

    private Context context;
    private ScheduledFuture pollFuture;

    /**
     * Null before the first orientation is posted and again after a snapshot; volatile because
     * both the executor thread and the getTraceEvents caller write it.
     */
    private volatile DeviceOrientation lastOrientation;

    /**
     * Counts timer ticks only, while pollCounter counts full polls, snapshots included; both wrap
     * through nextCounter.
     */
    private int sampleCount;
    private int pollCounter;

    /**
     * Guarded by lock together with cpuSampler; CPU usage is computed only when hasBothSamples
     * reports true.
     */
    private final CpuUsageCalculator.CpuSample cpuReading;
    private final CpuUsageCalculator cpuSampler;
    private final int pid;
    /**
     * Needed because pollSystemInfo can run at the same time on the executor and on a thread
     * calling getTraceEvents.
     */
    private final Object lock = new Object();

    /**
     * Latch: once set, checkNdkCrash returns true without re-checking, so every poll stops at its
     * first step.
     */
    private boolean ndkCrashHandled;

    public SystemInfoPoller(Context context) {
        this.context = context;
        this.cpuSampler = new CpuUsageCalculator();
        this.cpuReading = new CpuUsageCalculator.CpuSample();
        this.pid = Process.myPid();
    }

    @Override
    public void enable() {
        // A second enable while a task is scheduled does nothing.
        if (pollFuture != null) {
            return;
        }

        // The first poll runs immediately; the period is read only here, so a change of service
        // mode takes effect only after disable and enable.
        pollFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollSystemInfo(false);
            }
        }, 0, SessionManager.getInstance().isServiceMode() ? 1000 : 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void disable() {
        if (pollFuture == null) {
            return;
        }

        // cancel(false) lets a poll already running finish; the executor stays alive so enable can
        // schedule again.
        pollFuture.cancel(false);
        pollFuture = null;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {

        // Runs on the caller's thread, not the executor, and fills traceEvents instead of writing
        // to the recorder. The map is emptied first, so no value from an earlier call is returned.
        traceEvents.clear();
        pollSystemInfo(true);
        captureOrientation(traceEvents);
        return traceEvents;
    }

    /**
     * The rotation is read on the caller's thread; the orientation work is queued on the executor
     * so it cannot interleave with a timer poll.
     */
    public void onScreenSizeChanged(int width, int height) {
        int rotation = SessionManager.getInstance().getDeviceInfo().getRotationDegrees(SessionManager.getInstance().getApplication());
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateOrientation(width, height, rotation);
            }
        });
    }

    private void updateOrientation(int width, int height, int rotation) {
        SessionManager sessionManager = SessionManager.getInstance();

        // Skip sizes whose orientation does not fit the device screen size for the current rotation
        DisplayOrientation deviceOrientation = DisplayOrientation.get(sessionManager.getDeviceInfo().getScreenSize(sessionManager.getApplication()));
        DisplayOrientation orientation = DisplayOrientation.get(width, height);

        // At rotation 0 or 180 the size must have the same DisplayOrientation as the device
        // screen; at 90 or 270 it must differ. Otherwise the pair is skipped. For example, a size
        // matching the screen's orientation but reported at rotation 90 is dropped.
        if (deviceOrientation != orientation && rotation % 180 == 0 ||
                deviceOrientation == orientation && rotation % 180 != 0) {
            return;
        }

        DeviceOrientation currentOrientation = DeviceOrientation.fromAngles(width, height, rotation);
        if (lastOrientation == currentOrientation)
        {
            // Ignore double signal;
            return;
        }

        TraceEvent traceEvent = new TraceEvent().withValue(currentOrientation.getCode());
        sessionManager.getEventRecorder().putTrace("orientation", traceEvent);
        // No change event for the first orientation, since there is nothing to compare it with;
        // the trace above is still posted.
        if (lastOrientation != null) {
            GeneralEvent event = JalvibexEventType.UIApplicationStatusBarOrientationUserInfoKey
                    .createEvent(lastOrientation, currentOrientation, traceEvent.timestamp);

            sessionManager.getEventRecorder().addSystemGeneralEvent(event, false);
        }
        lastOrientation = currentOrientation;
    }

    /**
     * Reads the metrics and rotation directly and skips the consistency check that
     * updateOrientation applies.
     */
    private void captureOrientation(HashMap<String, TraceEvent> events) {
        SessionManager sessionManager = SessionManager.getInstance();

        int rotation = sessionManager.getDeviceInfo().getRotationDegrees(sessionManager.getApplication());
        DisplayMetrics metrics = sessionManager.getDeviceInfo().getDisplayMetrics(sessionManager.getApplication());


        DeviceOrientation currentOrientation = DeviceOrientation.fromAngles(metrics.widthPixels, metrics.heightPixels, rotation);
        TraceEvent traceEvent = new TraceEvent().withValue(currentOrientation.getCode());

        events.put("orientation", traceEvent);

        // Clearing this makes the next timer tick post the orientation to the recorder again, even
        // if it has not changed, without a change event.
        lastOrientation = null;
    }

    /**
     * Returns true when a native crash has been handled, now or earlier. The signal is checked
     * only while NDK crash reporting is enabled and the native library is loaded.
     */
    private boolean checkNdkCrash() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (ndkCrashHandled) {
            return true;
        }

        if (!(sessionManager.getReportConfig().isNdkCrashReportEnabled() && sessionManager.isNdkLibraryLoaded())) {
            return false;
        }

        boolean gotReport = NativeCrashReporter.gotSignal();
        if (!gotReport) {
            return false;
        }

        JalvibexLogger.logWarning(TAG, "Ndk crash detected");

        int originalPriority = Thread.currentThread().getPriority();
        // Stopping and notifying run at the highest priority the thread group allows; the original
        // priority is restored afterwards.
        Thread.currentThread().setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());
        JalvibexInternalAdapter.stop();
        NativeCrashReporter.notifyJavaRecordingFinished();
        Thread.currentThread().setPriority(originalPriority);

        ndkCrashHandled = true;
        return true;
    }

    /**
     * With snapshot false, orientation is checked on every tick but the remaining stats only
     * on every tenth tick outside service mode, which is about once per second.
     */
    private void pollSystemInfo(boolean snapshot) {
        try {
            if (checkNdkCrash()) {
                return;
            }

            // One timestamp is shared by every event of this poll.
            long now = System.currentTimeMillis();

            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            DeviceInfoProvider deviceInfoProvider = SessionManager.getInstance().getDeviceInfo();

            // Snapshots skip this step because getTraceEvents adds the orientation through
            // captureOrientation.
            if (!snapshot) {
                sampleCount = nextCounter(sampleCount);
                int rotation = deviceInfoProvider.getRotationDegrees(SessionManager.getInstance().getApplication());
                updateOrientation(displayMetrics.widthPixels, displayMetrics.heightPixels, rotation);
                // In service mode every tick goes on to a full poll, which is once per second at
                // the 1000 ms period.
                if (sampleCount % 10 != 0 && !SessionManager.getInstance().isServiceMode()) {
                    return;
                }
            }

            pollCounter = nextCounter(pollCounter);

            boolean serviceMode = SessionManager.getInstance().isServiceMode();
            // Storage stats are refreshed on every 60th full poll in service mode and every 20th
            // otherwise. At one full poll per second that is about once a minute and once every 20
            // s. Snapshots also advance pollCounter, so they shift these points.
            boolean shouldUpdate = serviceMode && (pollCounter % 60) == 0;
            if (shouldUpdate || (!serviceMode && (pollCounter % 20) == 0)) {
                deviceInfoProvider.refreshStorageStats();
            }

            // While the app is restricted, external storage, battery, Bluetooth and the Wi-Fi name
            // are not reported.
            if (!AppStateUtils.isRestricted(SessionManager.getInstance().getApplication())) {
                TraceEvent event = new TraceEvent(now);
                event.value = deviceInfoProvider.getAvailableExternalStorage();
                addEvent("sd_card_free", event, snapshot);
                event = new TraceEvent(now);
                event.value = deviceInfoProvider.getTotalExternalStorage();
                addEvent("sd_card_total", event, snapshot);
                DeviceInfoProvider.BatteryState batteryState = deviceInfoProvider.getBatteryState(context);
                event = new TraceEvent(now);
                event.value = batteryState.getLevel();
                // The battery level is stored under the key "charging".
                addEvent("charging", event, snapshot);
                DeviceInfoProvider.BluetoothState bluetoothState = deviceInfoProvider.getBluetoothState(context);
                if (bluetoothState != null) {
                    event = new TraceEvent(now);
                    event.value = bluetoothState.toString();
                    addEvent("bluetooth", event, snapshot);
                }
            }

            TraceEvent event = new TraceEvent(now);
            event.value = deviceInfoProvider.getAvailableInternalStorage();
            addEvent("disk_mem_free", event, snapshot);
            // Free RAM is reported only when total memory reads as nonzero.
            if (deviceInfoProvider.getTotalMemory(context) != 0) {
                event = new TraceEvent(now);
                event.value = deviceInfoProvider.getAvailableMemory(context);
                addEvent("ram_mem_system_free", event, snapshot);
            }

            // A JSON value with type and name is used only on Wi-Fi, when the app is not
            // restricted and an SSID is returned; listeners get just the type string. Every other
            // case falls back to the type string below.
            event = new TraceEvent(now);
            final DeviceInfoProvider.NetworkType networkType = deviceInfoProvider.getNetworkType(context);
            if (networkType == DeviceInfoProvider.NetworkType.Wifi && !AppStateUtils.isRestricted(SessionManager.getInstance().getApplication())) {
                String name = deviceInfoProvider.getWifiSsid(context);
                if (name != null) {
                    // Strips one pair of surrounding quotes, so "\"Home\"" becomes Home; a name
                    // that is just two quotes is kept as it is.
                    if (name.length() > 2 && name.startsWith("\"") && name.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                    JSONObject networkEvent = new JSONObject();
                    networkEvent.put("type", networkType.toString());
                    networkEvent.put("name", name);

                    event.value = networkEvent;
                    event.valueForListener = networkType.toString();
                }
            }
            if (event.value == null) {
                event.value = networkType.toString();
            }

            addEvent("network", event, snapshot);

            event = new TraceEvent(now);
            event.value = displayMetrics.scaledDensity;
            addEvent("scaled_density", event, snapshot);

            CpuUsageCalculator.CpuUsage cpuUsage = null;

            synchronized (lock) {
                cpuReading.update(cpuSampler.readProcStat(), cpuSampler.readProcessStat(pid));
                if (cpuReading.hasBothSamples()) {
                    cpuUsage = new CpuUsageCalculator.CpuUsage();
                    cpuSampler.update(cpuReading, cpuUsage);
                }
            }

            if (cpuUsage != null) {
                // A negative usage value is not reported.
                if (cpuUsage.systemUsage >= 0) {
                    event = new TraceEvent(now);
                    event.value = cpuUsage.systemUsage;
                    addEvent("cpu", event, snapshot);
                }

                if (cpuUsage.processUsage >= 0) {
                    event = new TraceEvent(now);
                    event.value = cpuUsage.processUsage;
                    addEvent("app_cpu", event, snapshot);
                }
            }

           // Multi-window mode exists only from Android N (API 24).
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                event = new TraceEvent(now);
                event.value = SessionManager.getInstance().getRecordingGate().getMultiWindowMode().toString();
                addEvent("multi_window_mode", event, snapshot);
            }

        } catch (Exception | OutOfMemoryError e){
            JalvibexLogger.logError(TAG, "pollSystemInfo() failed", e);
        }
    }

    /**
     * Snapshot events go into traceEvents, timer events to the recorder; either way a repeated key
     * replaces the earlier value.
     */
    private void addEvent(String key, TraceEvent event, boolean snapshot) {
        if (snapshot) {
            traceEvents.put(key, event);
        }
        else {
            SessionManager.getInstance().getEventRecorder().putTrace(key, event);
        }
    }

    /**
     * Wraps to 0 instead of overflowing to a negative value, which would break the modulo checks;
     * MAX_VALUE becomes 0, and since 0 % 10 is 0 that tick triggers a full poll.
     */
    private static int nextCounter(int i) {
        return i == Integer.MAX_VALUE ? 0 : i + 1;
    }
}
