/*
 * Tracks the app's activities through the Android lifecycle callbacks: each callback updates
 * per-class counters, the set of resumed activities and a weak reference to the latest resumed
 * one, forwards the call to an optional delegate and, while events are enabled, records a general
 * event in the session's event recorder. Start and stop adjust the open-activity count, and when
 * it drops to empty a task scheduled one second later records the move to background unless an
 * activity started again meanwhile. A later start records the return to foreground when the
 * recorder's app state is missing or background. A nested filter decides whether the current
 * screen is sensitive from registered class names, the secure window flag and the open activity
 * classes. App state, current view and capture traces are also kept locally and returned by
 * getTraceEvents.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.MultiWindowMode;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActivityLifecycleTracker implements android.app.Application.ActivityLifecycleCallbacks,
        ActivityTracker, TraceEventProvider {

    private static final String LOG_TAG = ActivityLifecycleTracker.class.getSimpleName();

    // region Fields
    private final EventRecorder eventRecorder;

    /**
     * Shared with the callbacks: start and stop invalidate its cached answer, and resume sets its
     * secure-flag override.
     */
    private final ScreenFilter screenFilter = new ScreenFilter();
    /**
     * Guards resumedActivities and topActivityRef in resume, pause and the current-activity
     * lookups.
     */
    private final Object activityLock = new Object();
    private AppLifecycleListener lifecycleListener;
    /**
     * Gates only the per-activity general events and the recorder's view trace; counters, capture
     * traces and the background and foreground events keep running while it is false.
     */
    private boolean eventsEnabled;
    /**
     * Local copies of the "app_state" and "view" traces, returned with a fresh "capture" entry by
     * getTraceEvents.
     */
    private final ConcurrentHashMap<String, TraceEvent> traceEvents = new ConcurrentHashMap<>();
    /**
     * Stays true only until the first lifecycle callback, so the listener's first-activity hook
     * fires at most once, and only from onActivityCreated.
     */
    private boolean isFirstActivity = true;
    /**
     * Activities added on resume and removed on pause; getCurrentActivity relies on it only when
     * it holds exactly one entry.
     */
    private final Set<Activity> resumedActivities = CollectionUtils.newWeakSet();
    /**
     * Latest resumed activity, held weakly so the tracker does not keep a finished activity alive;
     * get() returns null once it is collected.
     */
    private WeakReference<Activity> topActivityRef;
    private volatile int rotationAnimation;
    /**
     * Started-but-not-stopped instances per class name. A class is removed when its count reaches
     * zero, so an empty map means nothing is started, which is what triggers the background logic.
     */
    private final ConcurrentHashMap<String, Integer> activityCounts = new ConcurrentHashMap<>();
    /**
     * Resumed-but-not-paused instances per class name, kept with the same increment and decrement
     * rules as activityCounts.
     */
    private final ConcurrentHashMap<String, Integer> windowFlagCounts = new ConcurrentHashMap<>();
    /**
     * Start time per activity instance key, added on start and removed on stop.
     */
    private final ConcurrentHashMap<String, Long> activityTimestamps = new ConcurrentHashMap<>();
    /**
     * Time of the last multi-window lookup, which together with multiWindowMode forms a
     * short-lived cache.
     */
    private volatile long multiWindowCheckTime;
    private volatile MultiWindowMode multiWindowMode;

    /** System activity lifecycle events callbacks. */
    private android.app.Application.ActivityLifecycleCallbacks delegateCallbacks;

    /**
     * Pending background task. It is not set back to null after it runs or is cancelled, so once
     * it has been set, every later start takes the foreground check.
     */
    private ScheduledFuture backgroundFuture;

    // endregion

    //region Constructs

    public ActivityLifecycleTracker() {
        eventsEnabled = true;
        // The recorder comes from the SessionManager singleton, so the session must exist before
        // the tracker is constructed.
        eventRecorder = SessionManager.getInstance().getEventRecorder();
    }

    // endregion

    // region Public Methods

    /**
     * Remembers the given activity if no activity is known yet.
     *
     * @param activity Activity to remember.
     */
    public void rememberActivity(Activity activity) {
        // Only fills the gap when nothing is known or the weak reference was cleared;
        // onActivityResumed always overwrites it.
        if (activity != null && getTopActivity() == null) {
            topActivityRef = new WeakReference<>(activity);
        }
    }

    public void setLifecycleListener(AppLifecycleListener listener) {
        lifecycleListener = listener;
    }

    /**
     * Sets delegate that will be called with respective lifecycle events.
     *
     * @param delegate Delegate to set.
     */
    public void setDelegate(android.app.Application.ActivityLifecycleCallbacks delegate) {
        delegateCallbacks = delegate;
    }

    public android.app.Application.ActivityLifecycleCallbacks getDelegate() {
        return delegateCallbacks;
    }

    public void addSensitiveClass(String className) {
        screenFilter.addClassName(className);
        // Re-records the capture trace with the current time and the session's paused or active
        // state.
        eventRecorder.putTrace("capture", currentCaptureEvent());
    }

    public void removeSensitiveClass(String className) {
        screenFilter.removeClassName(className);
        eventRecorder.putTrace("capture", currentCaptureEvent());
    }

    public boolean isSensitiveClass(String className) {
        return screenFilter.containsClassName(className);
    }

    @Override
    public void collectActivityTimes(List<Map.Entry<String, Long>> result) {
        // Adds one entry per started instance, keyed by its instance key and valued by its start
        // time.
        result.addAll(activityTimestamps.entrySet());
    }

    @Override
    public int getOpenActivityCount() {
        // Sums the per-class counts, e.g. two started instances of one class and one of another
        // give 3.
        int i = 0;
        for (Integer j : activityCounts.values()) {
            if (j != null) {
                i += j;
            }
        }

        return i;
    }

    /**
     * Tells whether the current screen is sensitive.
     */
    @Override
    public boolean isCurrentScreenSensitive() {
        return screenFilter.isSensitive();
    }

    /**
     * Tells whether the app is in multi-window mode.
     *
     * @return <c>True</c> if the multi-window mode is not {@link MultiWindowMode#No}; <c>False</c> otherwise.
     */
    @Override
    public boolean isInMultiWindowMode() {
        return getMultiWindowMode() != MultiWindowMode.No;
    }

    /**
     * Gets Multi-Window mode.
     *
     * @return Multi-Window mode.
     */
    @Override
    public MultiWindowMode getMultiWindowMode() {
        // Multi-window mode needs API 24 (N), so older devices always report No.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return MultiWindowMode.No;
        }

        final long now = System.currentTimeMillis();

        // The mode is cached for 50 ms.
        if (now - multiWindowCheckTime > 50) {
            Activity activity = getCurrentActivity();

            // Without a current activity No is returned and the cache is left untouched, so the
            // next call looks again.
            if (activity == null) {
                return MultiWindowMode.No;
            }

            multiWindowMode = MultiWindowMode.get(activity);
            multiWindowCheckTime = now;
        }

        return multiWindowMode;
    }

    /**
     * Tells whether one of the library's own screens (send bundle, edit screenshot or feedback) is open.
     *
     * @return <c>True</c> if such a screen is open, <c>False</c> otherwise.
     */
    @Override
    public boolean isSdkScreenOpen() {
        // A key is present only while at least one instance of that class is started and not yet
        // stopped.
        return activityCounts.containsKey(SendBundleActivity.class.getName()) ||
                activityCounts.containsKey(EditScreenshotActivity.class.getName()) ||
                activityCounts.containsKey(FeedbackActivity.class.getName());
    }

    @Override
    public <T extends Activity> boolean isActivityExcluded(Class<T> activityClass) {
        // True whenever at least one instance of the class is started and not stopped.
        return activityCounts.containsKey(activityClass.getName());
    }

    @Override
    public Activity getCurrentActivity() {
        synchronized (activityLock) {
            // With exactly one resumed activity that one is returned; with none or several, as in
            // split screen, the most recently resumed activity is used instead.
            if (resumedActivities.size() == 1) {
                Activity resumedActivity = getFirstResumedActivity();

                if (resumedActivity != null) {
                    return resumedActivity;
                }
            }

            return getTopActivity();
        }
    }

    // endregion

    // region ActivityLifecycleCallbacks

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Only the very first callback can reach the listener here; every callback clears the
            // flag.
            if (isFirstActivity && lifecycleListener != null) {
                lifecycleListener.onFirstActivityCreated(savedInstanceState);
            }

            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityCreated(activity, savedInstanceState);
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(JalvibexEventType.ActivityCreated.createEvent(
                        activity.getLocalClassName(), System.currentTimeMillis()), false);
            }

            isFirstActivity = false;
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity created event.", ex);
        }
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        try {
            isFirstActivity = false;

            // Counting, timestamp and capture trace are updated before the delegate and the events
            // run.
            recordActivityStart(activity);

            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityStarted(activity);
            }

            TraceEvent newAppStateEvent = new TraceEvent(System.currentTimeMillis());
            newAppStateEvent.value = EventRecorder.AppState.Foreground.toString();
            // The local trace always becomes foreground, while the recorder's trace changes only
            // on a real transition below.
            traceEvents.put("app_state", newAppStateEvent);

            // cancel(false) lets an already running task finish; handleGoToBackground then sees a
            // non-empty count and returns without recording.
            if (backgroundFuture != null) {
                // We have just returned to foreground.
                backgroundFuture.cancel(false);
            }

            // The transition is recorded only when the recorder's state is missing or Background,
            // so repeated starts do not duplicate it. E.g. the background task ran and stored
            // Background, then an activity starts: the state becomes Foreground, the event is
            // added and its timestamp stored in the session.
            if (backgroundFuture != null || SessionManager.getInstance().isServiceMode()) {
                Object currentAppStateValue = eventRecorder.getTraceValue("app_state");
                if (currentAppStateValue == null ||
                        currentAppStateValue.toString().equals(EventRecorder.AppState.Background.toString())) {
                    JalvibexLogger.logDebug(LOG_TAG, "onGoToForeground");

                    eventRecorder.putTrace("app_state", newAppStateEvent);

                    GeneralEvent appGoToForegroundEvent = new GeneralEvent().withName(JalvibexEventType.UIApplicationDidBecomeActiveNotification.toString());
                    eventRecorder.addSystemGeneralEvent(appGoToForegroundEvent, true);

                    SessionManager.getInstance().state.setLastAppGoToForegroundTimestamp(appGoToForegroundEvent.timestamp);
                }
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(JalvibexEventType.ActivityStarted.createEvent(
                        activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity started event.", ex);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            isFirstActivity = false;

            synchronized (activityLock) {
                resumedActivities.add(activity);
                topActivityRef = new WeakReference<>(activity);
            }

            // A resume without a counted start for this class, such as an activity already running
            // when the tracker was registered, is treated as a start. The check is per class, so
            // another counted instance of the same class suppresses it.
            if (!isActivityCounted(activity, activityCounts)) {
                onActivityStarted(activity);
            }

            // It implies API level 18+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                rotationAnimation = activity.getWindow().getAttributes().rotationAnimation;
            }

            // The resumed window's secure flag overrides the screen sensitivity until the next
            // resume.
            applyWindowFlags(activity);

            incrementCount(activity, windowFlagCounts);

            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityResumed(activity);
            }

            TraceEvent newViewEvent = new TraceEvent(System.currentTimeMillis());
            newViewEvent.value = activity.getLocalClassName();
            // The local view trace is always updated; the recorder receives it only while events
            // are enabled.
            traceEvents.put("view", newViewEvent);

            if (eventsEnabled) {
                eventRecorder.putTrace("view", newViewEvent);

                final GeneralEvent analytics = JalvibexEventType.ActivityResumed
                        .createEvent(activity.getLocalClassName(), System.currentTimeMillis());
                eventRecorder.addSystemGeneralEvent(analytics, false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity resumed event.", ex);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (activityLock) {
                resumedActivities.remove(activity);
            }

            // Mirrors the windowFlagCounts increment done on resume.
            decrementCount(activity, windowFlagCounts);

            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityPaused(activity);
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(JalvibexEventType.ActivityPaused.createEvent(
                        activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity paused event.", ex);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {

            // Decrements the count before the emptiness check below, so stopping the last activity
            // leaves the map empty.
            recordActivityStop(activity);

            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityStopped(activity);
            }

            // Empty means the last started activity has stopped.
            if (activityCounts.isEmpty()) {
                // No activities left on the stack, we are in background.
                backgroundFuture = SessionManager.getInstance().getUploadExecutor()
                        .schedule(new Runnable() {
                            @Override
                            public void run() {
                                BackgroundExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleGoToBackground();
                                        } catch (Exception | OutOfMemoryError ex) {
                                            JalvibexLogger.logError(LOG_TAG,
                                                    "Failed to execute mAppInBackgroundFuture.", ex);
                                        }
                                    }
                                });
                            }
                        }, 1000, TimeUnit.MILLISECONDS);
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(JalvibexEventType.ActivityStopped.createEvent(
                        activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity stopped event.", ex);
        }
    }

    private Activity getTopActivity() {
        return topActivityRef == null ? null : topActivityRef.get();
    }

    private void handleGoToBackground() {
        // Checked again because an activity may have started after the task was scheduled, as when
        // cancel came too late.
        if (!activityCounts.isEmpty()) {
            return;
        }

        JalvibexLogger.logDebug(LOG_TAG, "onGoToBackground");

        final long currentTime = System.currentTimeMillis();
        // The timestamp is moved back by the one-second delay, to about when the last activity stopped.
        TraceEvent newAppStateEvent = new TraceEvent(currentTime - 1000);
        newAppStateEvent.value = EventRecorder.AppState.Background.toString();
        traceEvents.put("app_state", newAppStateEvent);
        eventRecorder.putTrace("app_state", newAppStateEvent);

        GeneralEvent appEnteredBackgroundEvent = new GeneralEvent(currentTime - 1000)
                .withName(JalvibexEventType.UIApplicationDidEnterBackgroundNotification.toString());
        eventRecorder.addSystemGeneralEvent(appEnteredBackgroundEvent, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            if (delegateCallbacks != null) {
                delegateCallbacks.onActivitySaveInstanceState(activity, outState);
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(
                        JalvibexEventType.ActivitySaveInstanceState.createEvent(
                                activity.getLocalClassName(), System.currentTimeMillis()),
                        false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity save instance state event.", ex);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (delegateCallbacks != null) {
                delegateCallbacks.onActivityDestroyed(activity);
            }

            if (eventsEnabled) {
                eventRecorder.addSystemGeneralEvent(
                        JalvibexEventType.ActivityDestroyed.createEvent(
                                activity.getLocalClassName(), System.currentTimeMillis()),
                        false);
            }
        } catch (Exception | OutOfMemoryError ex) {
            JalvibexLogger.logError(LOG_TAG, "Failed to handle activity destroyed event.", ex);
        }
    }

    @Override
    public void disable() {
        // Only the eventsEnabled checks in the callbacks are affected; counters and state tracking
        // continue.
        eventsEnabled = false;
    }

    @Override
    public void enable() {
        eventsEnabled = true;
    }

    // endregion

    // region TraceEventProvider

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Returns a copy, so callers can change the map without touching the tracker's own traces.
        HashMap<String, TraceEvent> result = new HashMap<String, TraceEvent>(traceEvents.size());
        for (Map.Entry<String, TraceEvent> recordedEvent : traceEvents.entrySet()) {
            result.put(recordedEvent.getKey(), recordedEvent.getValue());
        }

        // The capture trace is built fresh on every call rather than stored locally.
        result.put("capture", currentCaptureEvent());

        return result;
    }

    // endregion

    // region Private Methods

    private void recordActivityStart(Activity activity) {
        incrementCount(activity, activityCounts);
        // Keyed per instance, so two instances of one class get separate timestamps.
        activityTimestamps.put(ObjectUtils.getInstanceKey(activity), System.currentTimeMillis());
        // The set of open classes changed, so sensitivity must be recomputed on the next check.
        screenFilter.invalidateCache();
        eventRecorder.putTrace("capture", currentCaptureEvent());
    }

    private boolean isActivityCounted(Activity activity, Map<String, Integer> source) {
        // Counts are per class name, not per instance.
        return source.containsKey(activity.getClass().getName());
    }

    private void incrementCount(Activity activity, Map<String, Integer> source) {
        String key = activity.getClass().getName();
        // A new key starts at 1; an existing one is increased by one.
        if (!source.containsKey(key)) {
            source.put(key, 1);
        } else {
            int count = source.get(key);
            source.put(key, count + 1);
        }
    }

    private void recordActivityStop(Activity activity) {
        decrementCount(activity, activityCounts);
        activityTimestamps.remove(ObjectUtils.getInstanceKey(activity));
        screenFilter.invalidateCache();
        final long currentTime = System.currentTimeMillis();
        // The capture trace is stamped one millisecond before the current time.
        eventRecorder.putTrace("capture", createCaptureEvent(currentTime - 1));
    }

    private void decrementCount(Activity activity, Map<String, Integer> source) {
        String key = activity.getClass().getName();
        // An unknown key is ignored, so extra stops never drive a count below zero.
        if (!source.containsKey(key)) {
            return;
        }

        int count = source.get(key);
        // The key is removed instead of kept at 0, so containsKey and isEmpty checks mean "still
        // open".
        if (count == 1) {
            source.remove(key);
        } else {
            source.put(key, count - 1);
        }
    }

    private void applyWindowFlags(Activity activity) {
        final int flags = activity.getWindow().getAttributes().flags;
        // A window with FLAG_SECURE forces sensitivity; resuming a window without it clears the
        // override.
        screenFilter.setForceSensitive((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        eventRecorder.putTrace("capture", currentCaptureEvent());
    }

    private TraceEvent currentCaptureEvent() {
        return createCaptureEvent(System.currentTimeMillis());
    }

    private TraceEvent createCaptureEvent(long timestamp) {
        // The value is Paused while the session is paused or blocked, Active otherwise.
        return new TraceEvent(timestamp)
                .withValue(SessionManager.getInstance().isPausedOrBlocked()
                        ? EventRecorder.ActivityState.Paused.toString()
                        : EventRecorder.ActivityState.Active.toString());
    }

    private Activity getFirstResumedActivity() {
        synchronized (activityLock) {
            Iterator<Activity> iterator = resumedActivities.iterator();
            // Returns the first activity in iteration order, or null when the set is empty.
            return iterator.hasNext() ? iterator.next() : null;
        }
    }

    // endregion

    // region Private Classes

    /**
     * Runtime information about which screen is currently being used.
     */
    private class ScreenFilter {
        /**
         * Class names registered as sensitive; duplicates are allowed, and remove drops one
         * occurrence.
         */
        private final List<String> classNames = new ArrayList<>();
        /**
         * True while the cached sensitive value is still valid.
         */
        private boolean checked;
        private boolean sensitive;
        private boolean forceSensitive;

        synchronized void invalidateCache() {
            checked = false;
        }

        synchronized void setForceSensitive(boolean value) {
            forceSensitive = value;
        }

        synchronized boolean isSensitive() {
            // A forced result short-circuits and leaves the cache untouched.
            return forceSensitive || computeSensitive();
        }

        synchronized void addClassName(String className) {
            classNames.add(className);
            invalidateCache();
        }

        synchronized void removeClassName(String className) {
            classNames.remove(className);
            invalidateCache();
        }

        synchronized boolean containsClassName(String className) {
            return classNames.contains(className);
        }

        private boolean computeSensitive() {
            if (!checked) {
                // Uses the classes with started, not yet stopped activities, not only resumed
                // ones.
                ArrayList<String> resumed = new ArrayList<String>(
                        CollectionUtils.keySetOrNull(activityCounts));
                // Sensitive when any registered class name is among the open classes.
                sensitive = !Collections.disjoint(classNames, resumed);

                if (!sensitive) {
                    // Otherwise the open class names are matched against two fixed package
                    // prefixes.
                    sensitive = hasPaymentSdk(resumed);
                }

                checked = true;
            }

            return sensitive;
        }

        private boolean hasPaymentSdk(ArrayList<String> resumed) {
            if (resumed == null) {
                return false;
            }

            for (String activityClassName : resumed) {
                // Screens of known payment SDKs are treated as sensitive.
                if (activityClassName != null && activityClassName.startsWith("com.braintreepayments") ||
                        activityClassName.startsWith("io.card.payment")) {
                    return true;
                }
            }

            return false;
        }
    }

    // endregion
}
