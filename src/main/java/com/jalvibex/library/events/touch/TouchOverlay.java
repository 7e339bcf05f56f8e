/*
 * Records touches in the app's windows as Begin, Move and End events and passes them to the
 * session's event recorder. Each started activity gets a transparent overlay on its decor view.
 * Excluded activities get a plain View, and all others get a TouchInterceptView that records each
 * touch and then passes it on to its sibling views. While enabled outside service mode, a 100 ms
 * poll reads the window list through ReflectionFields, updates dialog-close marks and window
 * focus, and hooks any newly added last window through a popup touch interceptor or a dialog
 * overlay. All recording goes through TouchTracker, which numbers touches with a static counter
 * saved in the session store.
 */
package com.jalvibex.library.events.touch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.events.ActivityLifecycleListener;
import com.jalvibex.library.events.TraceEventProvider;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Reflection;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TouchOverlay extends ActivityLifecycleListener implements TraceEventProvider {
    private static final String TAG = TouchOverlay.class.getSimpleName();

    /**
     * Read by TouchTracker.recordTouch and TouchInterceptView.dispatchTouchEvent; when false
     * nothing is recorded, but installed overlays and listeners stay in place.
     */
    private boolean enabled;

    /**
     * Non-null only while the periodic poll is scheduled; enable() checks it so the poll is never
     * scheduled twice.
     */
    private ScheduledFuture updateTask;

    /**
     * Null until the first successful poll, so that poll only stores a baseline and hooks nothing.
     * Example: the first poll sees 1 window and stores 1; a later poll sees 2 and hooks the window
     * at index 1.
     */
    private Integer previousOverlayCount;
    private int previousDialogCount;

    /**
     * A weak reference lets an activity that has been destroyed be collected; it is replaced on
     * every resume.
     */
    private WeakReference<Activity> resumedActivity;
    /**
     * Volatile, so a listener set on one thread is seen by touch handling on another.
     */
    private volatile TouchStateListener touchStateListener;

    /**
     * Shared by all trackers; 0 means the saved value has not been loaded yet.
     */
    private static int sTouchIdCounter = 0;

    /**
     * Matched by exact class name; these activities get a plain View overlay, so their touches are
     * not recorded.
     */
    private static final List<String> EXCLUDED_ACTIVITIES = new ArrayList<>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            SendBundleActivity.class.getName(),
            EditScreenshotActivity.class.getName(),
            FeedbackActivity.class.getName()
    ));

    public TouchOverlay() {
        // Loads the saved counter only while the static is still 0, so creating a second instance
        // does not reset ids already handed out.
        if (sTouchIdCounter == 0) {
            sTouchIdCounter = SessionManager.getInstance().getSessionStore().getTouchCounter();
        }
    }

    public void setTouchStateListener(TouchStateListener touchStateListener) {
        this.touchStateListener = touchStateListener;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean excluded = isExcludedActivity(activity);
        // Called again on every restart; installOverlay finds the existing overlay by id and only
        // re-registers the layout listener.
        installOverlay((ViewGroup) activity.getWindow().getDecorView(), excluded, false);
    }

    @Override
    public void disable() {
        enabled = false;

        if (this.updateTask != null) {
            // cancel(false) lets a poll that is already running finish.
            this.updateTask.cancel(false);
            this.updateTask = null;
        }
    }

    @Override
    public void enable() {
        enabled = true;

        if (this.updateTask != null) {
            return;
        }

        if (!SessionManager.getInstance().isServiceMode()) {
            // Each tick only posts updateTouchOverlay to BackgroundExecutor, so the poll itself
            // runs there; initial delay 0, period 100 ms.
            this.updateTask = SessionManager.getInstance().getUploadExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTouchOverlay();
                        }
                    });
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Provides no trace events.
        return null;
    }

    /**
     * Adds at most one overlay per wrapper, found by its fixed id. invisibleOverlay chooses a
     * plain View (records nothing) over a TouchInterceptView. addTouchListener is true only for
     * dialog windows: it sets a DelayedUpTouchListener on the wrapper at first install and skips
     * the layout listener.
     */
    private void installOverlay(ViewGroup wrapper, boolean invisibleOverlay, boolean addTouchListener) {
        View invisibleView = wrapper.findViewById(R.id.jalvibex_invisible_view);
        if (invisibleView == null) {
            invisibleView = invisibleOverlay ? new View(wrapper.getContext()) : new TouchInterceptView(wrapper.getContext());

            invisibleView.setId(R.id.jalvibex_invisible_view);
            invisibleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            invisibleView.setBackgroundColor(SessionManager.getInstance().getApplication().getResources().getColor(android.R.color.transparent));
            // Added as the last child with match-parent size, the overlay sits above its siblings
            // and is offered touches first.
            wrapper.addView(invisibleView);

            if (addTouchListener) {
                wrapper.setOnTouchListener(new DelayedUpTouchListener(wrapper));
            }
        }

        if (!addTouchListener) {
            // Removing before adding keeps exactly one registration when the same activity starts
            // again.
            invisibleView.removeOnLayoutChangeListener(layoutChangeListener);
            invisibleView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * Passes right and bottom on as the screen size; for a match-parent overlay at the decor
     * view's origin these equal its width and height.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layouts with zero width or height are skipped, so the system info poller never
            // receives an empty view size.
            if (right == 0 || bottom == 0) {
                return;
            }

            try {
                if (SessionManager.getInstance().getSystemInfoPoller() == null) {
                    JalvibexLogger.logWarning(TAG, "System generator is null in mLayoutChangeListener.onLayoutChange()");
                } else {
                    SessionManager.getInstance().getSystemInfoPoller().onScreenSizeChanged(right, bottom);
                }
            } catch (Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "Failed to handle onLayoutChange event.", e);
            }
        }
    };

    private boolean isExcludedActivity(Activity activity) {
        if (activity == null) {
            // A missing activity counts as not excluded.
            return false;
        }

        String className = activity.getClass().getName();

        return EXCLUDED_ACTIVITIES.contains(className);
    }

    // Periodically executed to obtain the current list of visible windows (views).
    // Uses reflection to read this list, which is a private field of the window manager.
    @SuppressWarnings("unchecked")
    private void updateTouchOverlay() {
        try {
            Activity activity = getResumedActivity();
            // No usable resumed activity means nothing is read and previousOverlayCount keeps its
            // old value.
            if (!ViewUtils.canBeUsed(activity)) {
                return;
            }

            WindowManager windowManager = (WindowManager) SessionManager.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);

            Field fieldWindowManagerGlobal = ReflectionFields.getWindowManagerGlobalField();
            // WindowManagerImpl keeps its global window manager in mGlobal; that object holds the
            // list of every window view in the process.
            Object instance = fieldWindowManagerGlobal.get(windowManager);
            if (instance == null) {
                return;
            }

            List<?> views = ReflectionFields.getViews(instance);
            if (views == null) {
                return;
            }

            updateDialogCounts(views);

            // Only a rise in window count hooks anything, and only the window at the last index.
            // Example: 2 to 3 hooks views.get(2); if two windows appear between polls, only the
            // last one is hooked.
            if (previousOverlayCount != null && views.size() > previousOverlayCount) {
                attachOverlayInterceptor((View) views.get(views.size() - 1));
            }

            // Stored even when the count drops, so a window that closes and reopens counts as new
            // again.
            previousOverlayCount = views.size();
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(TAG, "Failed to update touches overlay.", e);
        }
    }

    private Activity getResumedActivity() {
        return resumedActivity == null ? null : resumedActivity.get();
    }

    // Traverses the current list of windows and updates dialog counts.
    private void updateDialogCounts(List<?> views) {
        if (views == null) {
            return;
        }

        int currentDialogCount = 0;
        boolean appWindowHasFocus = false;

        // Items that are not Views, or whose params are not WindowManager.LayoutParams, count
        // neither as dialogs nor for focus.
        for (Object item : views) {
            if (!(item instanceof View)) {
                continue;
            }

            View view = (View) item;

            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            // Focus is combined over every window of any type.
            appWindowHasFocus |= view.hasWindowFocus();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Activity main windows use TYPE_BASE_APPLICATION, so only windows such as dialogs
            // count here.
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                currentDialogCount += 1;
            }
        }

        // If the dialog count dropped - set the "dialog closed" mark.
        if (this.previousDialogCount > currentDialogCount) {
            SessionManager.getInstance().state.updateCloseDialogTimestamp();
        }

        // If, in addition to the conditions for the current mark, some dialogs remain open -
        // set the "dialog closed, but not all" mark.
        if (currentDialogCount > 0 && this.previousDialogCount > currentDialogCount) {
            SessionManager.getInstance().state.updateCloseNotOnlyDialogTimestamp();
        }

        // Record whether any app window currently has focus.
        SessionManager.getInstance().state.setAppWindowHasFocus(appWindowHasFocus);

        // Kept even when the count rises, so the next drop is measured from the latest count.
        this.previousDialogCount = currentDialogCount;
    }

    // Populates last window (view) with our touch interceptor.
    private void attachOverlayInterceptor(View view) {
        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();

        // Attempt to obtain the reference to the PopupWindow instance, which should contain the the current view.
        if (hookPopupWindow(view)) {
            return;
        }

        // Check if this is a window created by the app, and not a system overlay.
        if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION && view instanceof ViewGroup) {
            installOverlay((ViewGroup) view, false, true);
        }
    }

    // Attempts to obtain the reference to a PopupWindow instance and alter its TouchInterceptor to our interceptor.
    private boolean hookPopupWindow(View view) {
        // Only inner classes can hold a reference to an enclosing PopupWindow.
        if (!view.getClass().getName().contains("$")) {
            return false;
        }

        Object windowOwner;
        try {
            // Reflection.getOuterThisField supplies the field holding the enclosing instance; the
            // log message names it this$0.
            windowOwner = Reflection.getOuterThisField(view).get(view);
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to get this$0 field for " + view.getClass().getSimpleName(), e);
            return false;
        }

        // If it's a PopupWindow instance, one may try to fetch and alter the original TouchInterceptor.
        if (!(windowOwner instanceof PopupWindow)) {
            return false;
        }

        PopupWindow popupWindow = (PopupWindow) windowOwner;

        try {
            Object originalInterceptor = ReflectionFields.getTouchInterceptorField().get(popupWindow);
            // An interceptor that is already ours is kept, so later polls do not create new
            // trackers for the same popup.
            if (!(originalInterceptor instanceof PopupTouchInterceptor)) {
                // The new tracker registers its layout listener on the popup's window view.
                popupWindow.setTouchInterceptor(new PopupTouchInterceptor(view));
            }
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to get this$0 field for " + view.getClass().getSimpleName(), e);
            return false;
        }

        return true;
    }

    // PopupWindow's TouchInterceptor.
    private class PopupTouchInterceptor implements View.OnTouchListener {
        private final TouchTracker touchTracker;

        PopupTouchInterceptor(View view) {
            this.touchTracker = new TouchTracker(view);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                touchTracker.recordTouch(event, v);
            } catch (Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "Failed to register touch event.", e);
            }

            // Returning false lets the popup go on handling the touch normally.
            return false;
        }
    }

    private static int nextTouchId() {
        // Wraps from Integer.MAX_VALUE to 0. Example: 41 becomes 42, which is saved and returned.
        sTouchIdCounter = (sTouchIdCounter == Integer.MAX_VALUE) ? 0 : sTouchIdCounter + 1;

        // Saving each value lets the constructor resume numbering from it while the static is 0.
        SessionManager.getInstance().getSessionStore().setTouchCounter(sTouchIdCounter);

        return sTouchIdCounter;
    }

    /**
     * State for one view. activeTouches maps MotionEvent pointer ids to the last event recorded
     * for that pointer. screenOffset is the view's position on screen, cached until its next
     * layout.
     */
    private class TouchTracker {
        private final int[] screenOffset = new int[2];
        private boolean offsetCalculated;
        private final SparseArray<TouchEvent> activeTouches = new SparseArray<>();

        TouchTracker(View invisibleView) {
            invisibleView.removeOnLayoutChangeListener(layoutListener);
            invisibleView.addOnLayoutChangeListener(layoutListener);
        }

        void recordTouch(MotionEvent event, View view) {
            if (!enabled) {
                return;
            }

            EventRecorder recorder = SessionManager.getInstance().getEventRecorder();

            // The offset is read on the first touch after each layout, not on every event.
            updateScreenOffset(view);

            int action = event.getActionMasked();
            // Coordinates are divided by density, so recorded positions are in density-independent
            // units.
            float density = SessionManager.getInstance().getDeviceInfo().getDensity(SessionManager.getInstance().getApplication());
            boolean pausedOrBlocked = SessionManager.getInstance().isPausedOrBlocked();

            // While paused or blocked, new pointers are dropped, but pointers already tracked
            // still get Move and End events.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && pausedOrBlocked) {
                return;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    recordBegin(event, event.getActionIndex(), density, recorder);
                }
                break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int index = event.getActionIndex();
                    // Pointer ids stay the same for the whole gesture, while indexes can shift, so
                    // the map is keyed by id.
                    int pointerId = event.getPointerId(index);

                    TouchEvent touchState = activeTouches.get(pointerId);
                    // A pointer that was never tracked, for example one that went down while
                    // paused, gets no End event.
                    if (null == touchState) {
                        break;
                    }

                    activeTouches.remove(pointerId);
                    if (touchStateListener != null) {
                        // Tells the listener whether any pointer is still down after this one
                        // lifts.
                        touchStateListener.onTouchActiveChanged(activeTouches.size() > 0);
                    }

                    TouchEvent touchEvent = new TouchEvent(System.currentTimeMillis());
                    touchEvent.type = TouchEvent.Type.End.toString();
                    touchEvent.id = touchState.id;
                    touchEvent.x = toScreenX(event.getX(index), density);
                    touchEvent.y = toScreenY(event.getY(index), density);
                    copyPointerData(event, index, touchEvent);

                    recorder.addTouchEvent(touchEvent);
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    int pointerCount = event.getPointerCount();

                    // One ACTION_MOVE carries every active pointer, so each one is checked.
                    for (int i = 0; i < pointerCount; i++) {
                        int pointerId = event.getPointerId(i);
                        TouchEvent touchState = activeTouches.get(pointerId);

                        if (null == touchState) {
                            // While paused, no Begin is created for an untracked pointer, and its
                            // moves are skipped.
                            if (pausedOrBlocked) {
                                continue;
                            }

                            // Didn't find ACTION_DOWN event for ACTION_MOVE event, record initial event.
                            JalvibexLogger.logWarning(TAG, MessageFormat.format("Didn't find ACTION_DOWN event for ACTION_MOVE event with index = {0}, id = {1}", i, pointerId));
                            // The synthesised Begin describes the pointer at index i.
                            recordBegin(event, i, density, recorder);
                            // Read again because recordBegin has just stored the new Begin under
                            // this id.
                            touchState = activeTouches.get(pointerId);
                            if (touchState == null) {
                                continue;
                            }
                        }

                        float force = event.getPressure(i);
                        int x = toScreenX(event.getX(i), density);
                        int y = toScreenY(event.getY(i), density);
                        float majorRadius = event.getToolMajor(i);
                        float minorRadius = event.getToolMinor(i);
                        int tool = TouchEvent.getTool(event.getToolType(i));

                        // Only record a move when the pointer state changed noticeably.
                        if (touchState.x != x || touchState.y != y || touchState.tool != tool ||
                                Math.abs(touchState.force - force) >= 0.001f ||
                                Math.abs(touchState.majorRadius - majorRadius) >= 0.001f ||
                                Math.abs(touchState.minorRadius - minorRadius) >= 0.001f) {
                            TouchEvent touchEvent = new TouchEvent(System.currentTimeMillis());
                            touchEvent.type = TouchEvent.Type.Move.toString();
                            touchEvent.id = touchState.id;
                            touchEvent.x = x;
                            touchEvent.y = y;
                            touchEvent.force = force;
                            touchEvent.tool = tool;
                            touchEvent.majorRadius = majorRadius;
                            touchEvent.minorRadius = minorRadius;

                            recorder.addTouchEvent(touchEvent);

                            // Remember the latest state of this pointer.
                            activeTouches.put(pointerId, touchEvent);
                        }
                    }
                }
                break;
            }
        }

        private void recordBegin(MotionEvent event, int index, float density, EventRecorder recorder) {
            // A pointer id already in the map is logged and then overwritten with a new touch id.
            int pointerId = event.getPointerId(index);
            if (activeTouches.get(pointerId) != null) {
                JalvibexLogger.logWarning(TAG, "mCurrentTouches already contains key = " + pointerId);
            }

            TouchEvent touchEvent = new TouchEvent(System.currentTimeMillis());
            touchEvent.type = TouchEvent.Type.Begin.toString();
            // Every Begin gets a fresh id from the shared counter; Move and End events reuse it.
            touchEvent.id = Integer.toString(nextTouchId());
            touchEvent.x = toScreenX(event.getX(index), density);
            touchEvent.y = toScreenY(event.getY(index), density);
            copyPointerData(event, index, touchEvent);

            recorder.addTouchEvent(touchEvent);

            if (touchStateListener != null) {
                touchStateListener.onTouchActiveChanged(true);
            }

            // Remember the latest state of this pointer.
            activeTouches.put(pointerId, touchEvent);
        }

        private void updateScreenOffset(View view) {
            // A null view keeps whatever offset was cached before.
            if (!offsetCalculated && view != null) {
                view.getLocationOnScreen(screenOffset);
                offsetCalculated = true;
            }
        }

        private int toScreenX(float x, float density) {
            // Example: x 30.4, offset 100, density 2.0 gives 130.4 / 2 = 65.2, which rounds to 65.
            return Math.round((x + screenOffset[0]) / density);
        }

        private int toScreenY(float y, float density) {
            return Math.round((y + screenOffset[1]) / density);
        }

        private void copyPointerData(MotionEvent event, int index, TouchEvent touchEvent) {
            // Clamp the pressure to at most 1.
            touchEvent.force = Math.min(1.0f, event.getPressure(index));
            touchEvent.majorRadius = event.getToolMajor(index);
            touchEvent.minorRadius = event.getToolMinor(index);
            touchEvent.setTool(event.getToolType(index));
        }

        private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Forces the next recorded touch to read the view's screen location again.
                offsetCalculated = false;
            }
        };
    }

    /**
     * Called with true on each Begin; after an End it gets whether other pointers are still down.
     */
    public interface TouchStateListener {
        void onTouchActiveChanged(boolean active);
    }

    // Invisible overlay view that records touches and forwards them to its siblings.
    private class TouchInterceptView extends FrameLayout {
        private final TouchTracker touchTracker;

        public TouchInterceptView(Context context) {
            this(context, null);
        }

        public TouchInterceptView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.touchTracker = new TouchTracker(this);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (!enabled) {
                // Returning false lets the parent offer the touch to its other children as usual.
                return false;
            }

            try {
                touchTracker.recordTouch(ev, this);
            } catch (Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "Failed to register touch event.", e);
                return false;
            }

            // When it is attached to a ViewGroup the overlay always returns true. As a result it
            // stays the touch target for the rest of the gesture and receives every move and up
            // event to record and pass on.
            boolean shouldHandleEvent = this.getParent() instanceof ViewGroup;
            if (shouldHandleEvent) {
                boolean handled = false;

                // iterate over the list of other views and dispatch the touch event
                ViewGroup parent = (ViewGroup) this.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child == this) {
                        continue;
                    }

                    handled = child.dispatchTouchEvent(ev);
                    if (handled) {
                        break;
                    }
                }

                if (!handled) {
                    // Pass the event to the activity if no other view handled it.
                    Activity activity = getResumedActivity();
                    if (activity != null) {
                        activity.onTouchEvent(ev);
                    }
                }

                return true;
            }

            return false;
        }
    }

    // Touch listener for app dialog windows: records each down event and a synthetic up event 100 ms later.
    private class DelayedUpTouchListener implements View.OnTouchListener {
        private TouchTracker touchTracker;

        DelayedUpTouchListener(View view) {
            touchTracker = new TouchTracker(view);
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            try {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchTracker.recordTouch(event, view);

                    // A copy is made because the framework may reuse the original event after
                    // dispatch.
                    final MotionEvent upEvent = MotionEvent.obtain(event);
                    // The pointer index is put back into the action bits, so getActionMasked gives
                    // ACTION_UP and getActionIndex gives the original index. Example: index 0
                    // gives action ACTION_UP itself.
                    upEvent.setAction(MotionEvent.ACTION_UP | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                    // postDelayed runs the runnable on the view's UI thread.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                touchTracker.recordTouch(upEvent, view);
                            } catch (Exception | OutOfMemoryError e) {
                                JalvibexLogger.logError(TAG, "Failed to register touch event.", e);
                            }
                        }
                    }, 100);
                }
            } catch (Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "Failed to register touch event.", e);
            }

            // Returning false leaves the window's normal touch handling unchanged.
            return false;
        }
    }
}
