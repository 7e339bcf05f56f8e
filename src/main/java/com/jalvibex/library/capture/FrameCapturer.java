/*
 * Renders the app's own windows into an ARGB_8888 bitmap and hands the pixels to a FrameSink,
 * either in a self-rescheduling video loop or as one blocking capture. In video mode,
 * videoFrameRunnable runs on BackgroundExecutor and tries the SessionManager lock. obtainNextFrame
 * then finds the window root views by reflection on the global window manager, orders them and
 * draws them into a scaled canvas. Its finally block posts nextFrameRunnable to the handler, which
 * schedules the next attempt, copies the bitmap into pixelBuffer and calls sink.onFrame. A null
 * lastFrameTime marks a dropped frame: this happens while animations run, while the scroll, touch
 * or rotation throttles are held, or when drawing fails. Active ripple drawables are cleared by
 * reflection while each window is drawn and restored right after it.
 */
package com.jalvibex.library.capture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.Orientation;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.capture.buffer.FrameOptions;
import com.jalvibex.library.capture.buffer.PlaneInfo;
import com.jalvibex.library.hiding.TimedFlag;
import com.jalvibex.library.events.touch.ReflectionFields;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.Size;
import com.jalvibex.library.util.gui.ThemeUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Captures screen frames periodically and passes them to a FrameSink.
 */

@SuppressWarnings("WeakerAccess, FieldCanBeLocal")
class FrameCapturer extends Capturer {
    private static final String TAG = FrameCapturer.class.getSimpleName();
    /**
     * Video frames are produced only while isCapturing() is true, and nextFrameRunnable stops
     * rescheduling once it turns false.
     */
    private final ScreenCapture screenCapture;
    private final Paint paint;
    /**
     * Receives nextFrameRunnable after every video frame attempt, so frame delivery to the sink
     * and the next scheduling happen on this handler's thread.
     */
    private final Handler handler;

    /**
     * portraitRect and landscapeRect are the target areas inside the bitmap for each orientation,
     * set in updateFrameBitmap; frameRect is scratch output that updateFrameRect rewrites for
     * every drawn view.
     */
    private final Rect portraitRect = new Rect(), landscapeRect = new Rect(), frameRect = new Rect();
    /**
     * Real display size in pixels from applyDisplayMetrics; updateFrameRect compares window sizes
     * against it in either orientation to detect full-screen windows.
     */
    private volatile Size viewport;

    /**
     * Reallocated by updateFrameBitmap whenever the video size changes; canvas always draws into
     * the current instance.
     */
    private volatile Bitmap frameBitmap;
    private Canvas canvas;
    /**
     * Direct buffer of rowBytes * height bytes; it is refilled from frameBitmap before each
     * delivery only when frameOptions reports normal disk state.
     */
    private ByteBuffer pixelBuffer;
    private PlaneInfo planeInfo;

    /**
     * Orientation of the previous frame; a change clears the canvas and holds rotationThrottle,
     * and null (after release) counts as no change.
     */
    private Orientation lastScreenType;
    /**
     * Capture time of the frame now in the bitmap, taken before drawing starts; null means the
     * latest attempt produced no usable frame, and the sink is then told so.
     */
    private Long lastFrameTime;

    /**
     * scroll, touch and rotation throttles are checked by hasPendingChanges to skip frames;
     * layoutThrottle instead makes ripple detection drop the frame. scrollThrottle and
     * touchThrottle are set from listener callbacks, so every access to them synchronizes on the
     * flag object itself.
     */
    private final TimedFlag rotationThrottle = new TimedFlag(500, TimedFlag.TriggerMode.Both),
            scrollThrottle = new TimedFlag(100, TimedFlag.TriggerMode.Both),
            touchThrottle = new TimedFlag(250, TimedFlag.TriggerMode.OnFalse),
            layoutThrottle = new TimedFlag(250, TimedFlag.TriggerMode.Both);

    /**
     * Theme lookups keyed by the instance key of an Activity or Theme, holding at most 10 entries.
     */
    private final LruCache<String, ActivityThemeInfo> themeCache = new LruCache<>(10);
    private final FrameOptions frameOptions = new FrameOptions();
    /**
     * Set by start; the first fallback draw afterwards also paints the view background by
     * reflection, then clears it.
     */
    private volatile boolean drawNeeded;
    /**
     * Display pixels per bitmap pixel. Example: display 1080x2400 with video width 600 gives 2400
     * / 600 = 4.0, and the canvas is scaled by 1/4.
     */
    private volatile float scale;

    private PaintFlagsDrawFilter drawFilter;
    /**
     * Hash of the last drawn window list; a new value clears the canvas and re-registers scroll
     * listeners, and null means no frame yet.
     */
    private Integer lastViewsHash;
    /**
     * Window count of the previous frame, -1 before the first one; a change holds layoutThrottle.
     */
    private int lastViewCount = -1;
    /**
     * Set during ripple search when an active ripple is found while layoutThrottle is held; it
     * stops the draw and drops the frame.
     */
    private boolean abortDraw;

    /**
     * Ripples whose state was saved and cleared for the current window; the entry at index i pairs
     * with rippleStates.get(i).
     */
    private final ArrayList<RippleDrawable> rippleDrawables = new ArrayList<>();
    private boolean rippleHandlingFailed;

    /**
     * Pool of RippleState objects reused across frames; it only grows, and its indices follow
     * rippleDrawables.
     */
    private final ArrayList<RippleState> rippleStates = new ArrayList<>();

    /**
     * Views whose ripple has exiting animations; they are invalidated after restore so they redraw
     * with the restored state.
     */
    private final ArrayList<View> animatedViews = new ArrayList<>();
    private boolean animationHandlerReady;
    /**
     * Live callback list of the framework AnimationHandler, read once by reflection; null disables
     * the animation check.
     */
    private List<?> animationCallbacks;

    /**
     * Reused each frame to hold the activity instance keys and times reported by the recording
     * gate.
     */
    private final ArrayList<Map.Entry<String, Long>> instanceTimes = new ArrayList<>();

    /**
     * windowViews and windowTimes are parallel lists built by collectWindowViews, with the time at
     * index i belonging to the view at index i.
     */
    private final ArrayList<View> windowViews = new ArrayList<>();
    private final ArrayList<Long> windowTimes = new ArrayList<>();

    FrameCapturer(@NonNull FrameSink sink, Handler handler, ScreenCapture screenCapture) {
        super(sink);

        this.screenCapture = screenCapture;

        // Reused for background fills in drawView, which restores its colour after each use.
        this.paint = new Paint();

        this.handler = handler;
    }

    /**
     * Starts the video loop. The first videoFrameRunnable leads to nextFrameRunnable, which posts
     * videoFrameRunnable again, until capturing stops. The touch listener is attached only when a
     * touch overlay exists.
     */
    public void start() {
        drawNeeded = true;

        applyDisplayMetrics(RecordingMode.Video);

        BackgroundExecutor.post(videoFrameRunnable);

        TouchOverlay touchOverlay = SessionManager.getInstance().getTouchOverlay();
        if (touchOverlay != null) {
            touchOverlay.setTouchStateListener(touchStateListener);
        }
    }

    /**
     * Frees the bitmap. Clearing lastScreenType and lastViewsHash makes the next frame behave like
     * a first one: no orientation-change clear, and scroll listeners are registered again.
     * updateFrameBitmap recreates the bitmap, canvas and rectangles because frameBitmap is null.
     */
    public void release() {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        lastScreenType = null;

        lastViewsHash = null;
    }

    public FrameOptions getFrameOptions() {
        return frameOptions;
    }

    public ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    public PlaneInfo getPlaneInfo() {
        return planeInfo;
    }

    /**
     * Synchronous capture: blocks on the lock, uses SingleFrame sizes and always clears the canvas
     * to black first. It returns false when no frame was drawn. When frameOptions does not report
     * normal disk state it returns true but leaves pixelBuffer untouched.
     */
    public boolean captureFrame() {
        applyDisplayMetrics(RecordingMode.SingleFrame);

        obtainFrame(RecordingMode.SingleFrame, true);

        if (lastFrameTime == null) {
            return false;
        }

        if (frameOptions.isDiskNormal()) {
            pixelBuffer.rewind();

            frameBitmap.copyPixelsToBuffer(pixelBuffer);
        }

        return true;
    }

    /**
     * Divides by the longer display side, so scale stays the same after rotation; viewport keeps
     * the current width and height order.
     */
    private void applyDisplayMetrics(RecordingMode mode) {
        DeviceInfoProvider dip = SessionManager.getInstance().getDeviceInfo();

        Application app = SessionManager.getInstance().getApplication();

        Size videoSize = dip.getVideoSize(app, mode);

        DisplayMetrics displayMetrics = dip.getRealDisplayMetrics(app);

        scale = (float)Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / (float)videoSize.getWidth();

        viewport = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * rotationThrottle is only set inside obtainNextFrame under the session lock, so it is read
     * here without its own monitor.
     */
    private boolean hasPendingChanges() {
        boolean scrollPending, touchPending;

        synchronized (scrollThrottle) {
            scrollPending = scrollThrottle.isHeld();
        }

        synchronized (touchThrottle) {
            touchPending = touchThrottle.isHeld();
        }

        return (scrollPending || rotationThrottle.isHeld() || touchPending);
    }

    /**
     * Prefers the ordered window list from the window manager. If that is null or empty, it falls
     * back to the current activity's decor view alone, and returns null when neither is usable.
     */
    private List<View> findViewsToDraw(Activity activity) {
        List<View> viewsToDraw = getWindowManagerViews(activity);

        if (!CollectionUtils.isEmpty(viewsToDraw)) {
            return viewsToDraw;
        } else {
            View decorView = getDecorViewForCapture(activity);
            if (decorView != null) {
                return Collections.singletonList(decorView);
            } else {
                return null;
            }
        }
    }

    /**
     * Walks the ordered windows from the last-drawn one backwards, prepending each so the result
     * keeps drawing order. It stops at the first opaque activity window, or opaque theme-wrapped
     * application window, because windows below it would be fully covered. It returns null if an
     * excluded activity window is reached, and on an exception it logs and returns what was
     * gathered so far.
     */
    private List<View> getWindowManagerViews(Activity activity) {
        List<View> viewsToDraw = new LinkedList<>();

        try {
            WindowManager windowManager = (WindowManager)SessionManager.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);

            Object globalWindowManager = ReflectionFields.getWindowManagerGlobalField().get(windowManager);
            if (globalWindowManager == null) {
                return null;
            }

            List views = ReflectionFields.getViews(globalWindowManager);
            if (views == null) {
                return null;
            }

            windowViews.clear();
            collectViews(views, activity, windowViews);

            // Windows without a resolvable context are left out of the drawing list.
            for (int i = windowViews.size() - 1; i >= 0; i--) {
                View view = windowViews.get(i);

                Context context = ViewUtils.getContext(view);
                if (context == null) {
                    continue;
                }

                viewsToDraw.add(0, view);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();
                // The cast is safe because collectWindowViews admits only views with
                // WindowManager.LayoutParams, and admits base application windows only when their
                // context is an Activity.
                if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity activityForView = (Activity)context;

                    if (isExcludedActivity(activityForView)) {
                        return null;
                    }

                    if (isOpaqueView(view, getActivityThemeInfo(activityForView))) {
                        break;
                    }
                } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION
                        && context instanceof ContextThemeWrapper) {
                    if (isOpaqueView(view, getThemeInfo(((ContextThemeWrapper)context).getTheme()))) {
                        break;
                    }
                }
            }

            // Cleared so the reused list holds no view references between frames.
            windowViews.clear();

            return viewsToDraw;
        } catch (Exception exc) {
            JalvibexLogger.logError(TAG, "getViewsToDrawFromWindowManager failed", exc);
        }

        return viewsToDraw;
    }

    /**
     * Removing first ensures a view already registered does not get the listener twice.
     */
    private void registerScrollListeners(List<View> views) {
        for (View view : views) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * An empty source list leaves resultViews unchanged. Otherwise it orders windows by activity
     * time, then moves the current activity above other activities, then places sub-windows after
     * their activity.
     */
    private void collectViews(List<?> views, Activity activity, ArrayList<View> resultViews) {
        if (views.size() == 0) {
            return;
        }

        collectWindowViews(views, resultViews);

        reorderActivityWindows(resultViews, activity);

        reorderSubWindows(resultViews);
    }

    /**
     * Swaps the current activity's window with the last base-application window found after it, so
     * the current activity is drawn last among activities. Example: [A, current, B] becomes [A, B,
     * current]. Nothing changes if the activity is missing or already last.
     */
    private static void reorderActivityWindows(ArrayList<View> views, Activity activity) {
        int activityIndex = indexOfActivityWindow(views, activity);
        if (activityIndex < 0 || activityIndex >= views.size() - 1) {
            return;
        }

        int topAppWindowIndex = 0;

        // The loop includes activityIndex itself, so with no later activity window
        // topAppWindowIndex equals activityIndex and no swap happens.
        for (int i = views.size() - 1; i >= activityIndex; i--) {
            if (isApplicationWindow(views.get(i))) {
                topAppWindowIndex = i;
                break;
            }
        }

        if (topAppWindowIndex > activityIndex) {
            View temp = views.get(activityIndex);
            views.set(activityIndex, views.get(topAppWindowIndex));
            views.set(topAppWindowIndex, temp);
        }
    }

    private static boolean isApplicationWindow(View view) {
        return ((WindowManager.LayoutParams)view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /**
     * For each TYPE_APPLICATION window whose theme wrapper wraps an Activity, swaps it with that
     * activity's window when the activity comes later. Example: [dialog, B, act] becomes [act, B,
     * dialog], so the dialog is drawn over its activity.
     */
    private static void reorderSubWindows(ArrayList<View> resultViews) {
        for (int i = 0; i < resultViews.size(); i++) {
            View view = resultViews.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();

            if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION || !(view.getContext() instanceof ContextThemeWrapper)) {
                continue;
            }

            ContextThemeWrapper themeWrapper = (ContextThemeWrapper)view.getContext();
            if (!(themeWrapper.getBaseContext() instanceof Activity)) {
                continue;
            }

            int activityIndex = indexOfActivityWindow(resultViews, (Activity)themeWrapper.getBaseContext());
            // Nothing moves when the activity window is missing (-1) or already before the
            // sub-window.
            if (activityIndex <= i) {
                continue;
            }

            resultViews.set(i, resultViews.get(activityIndex));
            resultViews.set(activityIndex, view);
        }
    }

    /**
     * Returns the first base-application window whose context is that exact activity instance, or
     * -1.
     */
    private static int indexOfActivityWindow(ArrayList<View> resultViews, Activity activity) {
        int activityIndex = -1;

        for (int i = 0; i < resultViews.size(); i++) {
            View view = resultViews.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();

            if (params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                continue;
            }

            if ((Activity)ViewUtils.getContext(view) == activity) {
                activityIndex = i;
                break;
            }
        }

        return activityIndex;
    }

    /**
     * Non-activity windows are appended with time 0. Activity windows are inserted in ascending
     * recorded time, and activity windows with no recorded time are dropped. Example: [actA t=5,
     * popup, actB t=3] yields [actB, actA, popup].
     */
    private void collectWindowViews(List<?> views, ArrayList<View> resultViews) {
        windowTimes.clear();

        instanceTimes.clear();
        SessionManager.getInstance().getRecordingGate().collectActivityTimes(instanceTimes);

        for (int i = 0; i < views.size(); i++) {
            View view = (View)views.get(i);

            if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            if (((WindowManager.LayoutParams)(view.getLayoutParams())).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Context context = ViewUtils.getContext(view);
                if (context == null || (!(context instanceof Activity))) {
                    continue;
                }

                String instanceKey = ObjectUtils.getInstanceKey((Activity)context);
                Long time = findInstanceTime(instanceTimes, instanceKey);
                if (time != null) {
                    insertViewSorted(resultViews, windowTimes, view, time);
                }
            } else {
                resultViews.add(view);
                windowTimes.add(0l);
            }
        }
    }

    /**
     * Inserts before the first entry whose time is not smaller, so a new view with the same time
     * as an existing one lands before it.
     */
    private static void insertViewSorted(ArrayList<View> views, ArrayList<Long> times, View view, Long time) {
        int i = 0;

        while (i < views.size() && times.get(i) < time) {
            i++;
        }

        views.add(i, view);
        times.add(i, time);
    }

    /**
     * Linear, case-insensitive key match; returns the first match or null.
     */
    private static Long findInstanceTime(ArrayList<Map.Entry<String, Long>> instanceTimes, String key) {
        for (int i = 0; i < instanceTimes.size(); i++) {
            Map.Entry<String, Long> entry = instanceTimes.get(i);

            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * ThemeUtils is consulted only on a cache miss for this activity instance.
     */
    private ActivityThemeInfo getActivityThemeInfo(Activity activity) {
        String key = ObjectUtils.getInstanceKey(activity);

        ActivityThemeInfo result = themeCache.get(key);
        if (result == null) {
            result = ThemeUtils.getThemeInfo(activity);
            themeCache.put(key, result);
        }

        return result;
    }

    /**
     * Same caching as getActivityThemeInfo, but keyed by the Theme instance and read with
     * readThemeInfo.
     */
    private ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        String key = ObjectUtils.getInstanceKey(theme);

        ActivityThemeInfo result = themeCache.get(key);
        if (result == null) {
            result = ThemeUtils.readThemeInfo(theme);
            themeCache.put(key, result);
        }

        return result;
    }

    /**
     * rippleHandlingFailed only ever changes from false to true; once any ripple handling fails,
     * ripple suppression is skipped for all later views and frames.
     */
    private void drawViewsByScreenType(List<View> views, Orientation screenType) {
        // Reset per frame, because only a ripple found in this frame should abort it.
        abortDraw = false;

        // While a layout change is held, active ripples abort the frame instead of being hidden;
        // nothing is saved in that mode, so nothing needs restoring.
        boolean waitAnimations = layoutThrottle.isHeld();

        // For each window: suppress active ripples, re-check orientation, draw, then restore
        // ripples before moving to the next window.
        for (int i = 0; i < views.size(); i++) {
            if (!rippleHandlingFailed) {
                rippleHandlingFailed = !canDrawWithoutAnimations(views.get(i), waitAnimations);
            }

            if (abortDraw) {
                lastFrameTime = null;
                break;
            }

            // A rotation in the middle of the draw would mix orientations in one frame, so the
            // frame is dropped and saved ripples are restored before leaving.
            if (Orientation.fromCurrentConfig(SessionManager.getInstance().getApplication()) != screenType) {
                lastFrameTime = null;

                if (!rippleHandlingFailed) {
                    rippleHandlingFailed = !restoreRippleStates();
                }

                break;
            }

            View view = views.get(i);
            Rect rect = ViewUtils.getDecorViewWinFrame(view);

            // Only a failure of the last, topmost window drops the frame; earlier windows that
            // cannot be drawn are just left out.
            if (!drawView(view, rect, screenType) && i == views.size() - 1) {
                lastFrameTime = null;
            }

            if (!rippleHandlingFailed) {
                rippleHandlingFailed = !restoreRippleStates();
            }
        }
    }

    /**
     * Walks the view tree depth-first, collecting active background ripples or setting abortDraw.
     * It returns false only when the reflection lookup fails, after clearing the collected lists.
     * Below API 21 there is no RippleDrawable, so it returns true at once.
     */
    private boolean canDrawWithoutAnimations(View view, boolean waitAnimations) {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }

        if (view == null) {
            return true;
        }

        boolean result = true;

        try {
            findRippleDrawables(view, waitAnimations);
        } catch (Exception exc) {
            JalvibexLogger.logError(TAG, "Failed to find views with animations", exc);

            animatedViews.clear();
            rippleDrawables.clear();

            return false;
        }

        if (abortDraw) {
            return result;
        }

        if (!(view instanceof ViewGroup)) {
            return result;
        }

        ViewGroup viewGroup = (ViewGroup)view;

        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // The walk stops at the first failure or once abortDraw is set, leaving the remaining
            // children unvisited.
            result &= canDrawWithoutAnimations(viewGroup.getChildAt(i), waitAnimations);

            if (!result || abortDraw) {
                break;
            }
        }

        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void findRippleDrawables(View view, boolean abortOnFound) throws NoSuchFieldException, IllegalAccessException {
        // Only the background drawable is searched; foregrounds and other drawables are ignored.
        Drawable drawable = view.getBackground();
        collectRippleDrawables(view, drawable, abortOnFound);
    }

    /**
     * Recursively unwraps wrapper drawables down to RippleDrawables. A ripple counts as active
     * when either reflected active flag is set or its exiting count is above zero. Otherwise it is
     * either recorded and cleared through a RippleState, or abortDraw is set when abortOnFound is
     * true.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void collectRippleDrawables(View view, Drawable drawable, boolean abortOnFound) throws NoSuchFieldException, IllegalAccessException {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable)drawable;

            Field ripplePressed = ViewReflection.getRippleActiveField();
            Field rippleFocused = ViewReflection.getRippleBackgroundActiveField();
            int exitingCount = ViewReflection.getRippleExitingCountField().getInt(rippleDrawable);

            if (ripplePressed.getBoolean(rippleDrawable)
                    || rippleFocused.getBoolean(rippleDrawable)
                    || exitingCount > 0) {
                if (abortOnFound) {
                    abortDraw = true;
                } else {
                    rippleDrawables.add(rippleDrawable);
                    getRippleState(rippleDrawables.size() - 1).saveState(rippleDrawable);

                    if (exitingCount > 0) {
                        animatedViews.add(view);
                    }
                }
            }

            return;
        }

        // DrawableWrapper exists only from API 23, hence the version check before the instanceof
        // test.
        if (Build.VERSION.SDK_INT >= 23 && drawable instanceof DrawableWrapper) {
            DrawableWrapper wrapper = (DrawableWrapper)drawable;

            collectRippleDrawables(view, wrapper.getDrawable(), abortOnFound);

            return;
        }

        if (drawable instanceof InsetDrawable) {
            InsetDrawable insetDrawable = (InsetDrawable)drawable;

            collectRippleDrawables(view, insetDrawable.getDrawable(), abortOnFound);

            return;
        }

        // ClipDrawable has no public getter for its child, so the child is read by reflection from
        // the constant state; a missing field or a non-Drawable value ends the search for that
        // branch.
        if (drawable instanceof ClipDrawable
                && drawable.getConstantState() != null) {
            Field drawableField = ViewReflection.getClipDrawableField(drawable.getConstantState().getClass());
            if (drawableField != null) {
                Object drawableValue = drawableField.get(drawable.getConstantState());

                if (drawableValue instanceof Drawable) {
                    collectRippleDrawables(view, (Drawable)drawableValue, abortOnFound);
                }
            }

            return;
        }

        if (drawable instanceof RotateDrawable) {
            RotateDrawable rotateDrawable = (RotateDrawable)drawable;

            collectRippleDrawables(view, rotateDrawable.getDrawable(), abortOnFound);

            return;
        }

        if (drawable instanceof ScaleDrawable) {
            ScaleDrawable scaleDrawable = (ScaleDrawable)drawable;

            collectRippleDrawables(view, scaleDrawable.getDrawable(), abortOnFound);

            return;
        }

        // Each layer is searched, so one LayerDrawable can add several ripples.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)drawable;

            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                collectRippleDrawables(view, layerDrawable.getDrawable(i), abortOnFound);
            }

            return;
        }
    }

    /**
     * Grows the pool until index exists. Example: two ripples in one frame create states 0 and 1,
     * and a later frame with one ripple reuses state 0.
     */
    private RippleState getRippleState(int index) {
        while (index >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }

        return rippleStates.get(index);
    }

    /**
     * Restores each saved ripple from the state at the same index and invalidates views with
     * exiting ripples. The finally block clears both lists even after a failure, so no entry is
     * restored twice. A false result makes the caller disable ripple handling for good.
     */
    private boolean restoreRippleStates() {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }

        boolean result = true;

        try {
            for (int i = 0; i < rippleDrawables.size(); i++) {
                RippleDrawable rippleDrawable = rippleDrawables.get(i);

                rippleStates.get(i).restoreState(rippleDrawable);
            }

            for (int i = 0; i < animatedViews.size(); i++) {
                animatedViews.get(i).invalidate();
            }
        } catch (Exception exc) {
            JalvibexLogger.logError(TAG, "Failed to restore views state", exc);
            result = false;
        } finally {
            rippleDrawables.clear();
            animatedViews.clear();
        }

        return result;
    }

    /**
     * Returns false without drawing when the view has no size, is not laid out or attached, or is
     * not shown, and also when updateFrameRect cannot place it.
     */
    private boolean drawView(View view, Rect windowRect, Orientation screenType) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0
                || !ViewUtils.isLaidOutSafe(view, true)
                || !ViewUtils.isAttachedToWindowSafe(view)
                || !view.isShown()) {
            return false;
        }

        if (!updateFrameRect(view, windowRect, screenType)) {
            return false;
        }

        final int saved = canvas.save();
        // translate works in the scaled coordinates, so multiplying by scale lands at frameRect in
        // bitmap pixels. Example: scale 2 and frameRect.left 60 translate 120 view pixels, which
        // is 60 bitmap pixels.
        canvas.scale(1 / scale, 1 / scale);
        canvas.translate(frameRect.left * scale, frameRect.top * scale);

        if (SessionManager.getInstance().getVideoSettings().getScale() < 1) {
            if (drawFilter == null) {
                // PaintFlagsDrawFilter with these clear bits and no set bits turns off
                // anti-aliasing, dithering, linear text and subpixel text on every paint drawn
                // through the canvas.
                drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
            }
            canvas.setDrawFilter(drawFilter);
        }

        // A nonzero drawing-cache background colour is painted under the view first, since the
        // view itself may leave those pixels untouched.
        int bgColor = view.getDrawingCacheBackgroundColor();
        boolean hasBg = (bgColor != 0);

        if (hasBg) {
            int paintColor = paint.getColor();

            paint.setColor(bgColor);
            canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
            paint.setColor(paintColor);
        }

        // Falls back to a full view.draw when the children-only path does not apply or fails.
        if (!drawViewWithoutBackground(view)) {
            if (drawNeeded) {
                try {
                    ViewReflection.getDrawBackgroundMethod().invoke(view, canvas);
                } catch (Exception exc) {
                    JalvibexLogger.logError(TAG, "Failed to draw view background.", exc);
                }

                drawNeeded = false;
            }

            view.draw(canvas);
        }

        // Undoes the scale and translation so the next window starts from the untransformed
        // canvas.
        canvas.restoreToCount(saved);

        return true;
    }

    private boolean drawViewWithoutBackground(View view) {
        try {
            // The view's private flags field is read by reflection.
            int privateFlags = (Integer) ViewReflection.getPrivateFlagsField().get(view);

            // Only views whose private flags carry bit 0x80 are drawn through dispatchDraw alone
            if ((privateFlags & ~0x600000 & 0x80) != 0x80) {
                return false;
            }

            // dispatchDraw draws only the children, skipping the view's own background and
            // content.
            ViewReflection.getDispatchDrawMethod().invoke(view, canvas);

            // Below API 18 views have no overlay, so dispatchDraw alone has drawn the view.
            if (Build.VERSION.SDK_INT < 18) {
                return true;
            }

            // A non-empty overlay is drawn on top, as View.draw would do after the children.
            Method isEmptyMethod = ViewReflection.getOverlayIsEmptyMethod();
            if (view.getOverlay() != null && !(Boolean)isEmptyMethod.invoke(view.getOverlay())) {
                View overlayView = (View)ViewReflection.getOverlayViewMethod().invoke(view.getOverlay());
                overlayView.draw(canvas);
            }

            return true;
        } catch (Exception exc) {
            JalvibexLogger.logError(TAG, "Failed to draw view without background.", exc);
            return false;
        }
    }

    /**
     * Starts from the orientation's target rectangle. A full-screen window, in either orientation,
     * keeps it as is. A smaller window is shifted and sized by its window frame divided by scale.
     * Example: scale 2, portraitRect.left 40, frame (100,300)-(980,1100) gives (90,150)-(530,550).
     * Without a frame, only a full-screen view can be placed.
     */
    private boolean updateFrameRect(View view, Rect rect, Orientation screenType) {
        Rect outRect = this.frameRect;

        RectUtils.copyInto(screenType == Orientation.Landscape ? landscapeRect : portraitRect, outRect);

        if (rect == null
                && !sizesMatchRotated(view.getWidth(), viewport.getWidth(), view.getHeight(), viewport.getHeight())) {
            JalvibexLogger.logWarning(TAG, "viewRect is null in updateFrameBitmap() method");

            return false;
        }

        if (rect != null
                && !sizesMatchRotated(rect.width(), viewport.getWidth(), rect.height(), viewport.getHeight())) {
            outRect.left += rect.left / scale;
            outRect.top += rect.top / scale;
            outRect.right = outRect.left + Math.round(rect.width() / scale);
            outRect.bottom = outRect.top + Math.round(rect.height() / scale);
        }

        return true;
    }

    /**
     * Rebuilds the bitmap, canvas, target rectangles and plane info only when the bitmap is
     * missing or the video size differs, and returns true in that case. Example: video 720x1280
     * with offset 40 gives portraitRect (40,0,680,1280) and landscapeRect (0,40,720,1240).
     */
    private boolean updateFrameBitmap(RecordingMode mode) {
        DeviceInfoProvider dip = SessionManager.getInstance().getDeviceInfo();

        Application app = SessionManager.getInstance().getApplication();

        Size videoSize = dip.getVideoSize(app, mode);
        int offset = dip.getOffset(app, mode);

        if (frameBitmap == null
                || frameBitmap.getWidth() != videoSize.getWidth()
                || frameBitmap.getHeight() != videoSize.getHeight()) {
            if (frameBitmap != null) {
                frameBitmap.recycle();
            }

            frameBitmap = Bitmap.createBitmap(videoSize.getWidth(), videoSize.getHeight(), Bitmap.Config.ARGB_8888);

            canvas = new Canvas(frameBitmap);

            // landscapeRect is used in landscape with vertical offsets, portraitRect in portrait
            // with horizontal offsets; their other edges start at 0 from new Rect().
            landscapeRect.right = videoSize.getWidth();
            landscapeRect.top = offset;
            landscapeRect.bottom = videoSize.getHeight() - offset;

            portraitRect.left = offset;
            portraitRect.right = videoSize.getWidth() - offset;
            portraitRect.bottom = videoSize.getHeight();

            int capacity = frameBitmap.getRowBytes() * frameBitmap.getHeight();
            // The direct buffer is kept when the new bitmap needs exactly the same number of
            // bytes.
            if (pixelBuffer == null || pixelBuffer.capacity() != capacity) {
                pixelBuffer = ByteBuffer.allocateDirect(capacity);
            }

            planeInfo = new PlaneInfo(frameBitmap.getRowBytes(), 4, frameBitmap.getHeight());

            return true;
        }

        return false;
    }

    /**
     * Video-mode entry point; it uses tryLock so a busy lock delays the frame instead of blocking
     * the executor.
     */
    private final Runnable videoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            obtainFrame(RecordingMode.Video, false);
        }
    };

    /**
     * Second half of each video frame, run on the handler. It blocks on the lock and ends the loop
     * by not rescheduling once capture has stopped. It schedules the next attempt before
     * delivering the current frame.
     */
    private final Runnable nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
                SessionManager.getInstance().getLock().lock();

            try {
                if (!screenCapture.isCapturing()) {
                    return;
                }

                BackgroundExecutor.postDelayed(videoFrameRunnable, getFrameDelay(lastFrameTime));

                // A dropped frame is still reported, stamped with the current time and flagged
                // true, and pixelBuffer is not refreshed.
                if (lastFrameTime == null) {
                    sink.onFrame(pixelBuffer, planeInfo, frameOptions, System.currentTimeMillis(), true);
                    return;
                }

                if (frameOptions.isDiskNormal()) {
                    pixelBuffer.rewind();

                    frameBitmap.copyPixelsToBuffer(pixelBuffer);
                }

                sink.onFrame(pixelBuffer, planeInfo, frameOptions, lastFrameTime, false);
            } catch (Exception | OutOfMemoryError exc) {
                JalvibexLogger.logError(TAG, "mObtainNextFrameRunnable failed", exc);
            } finally {
                    SessionManager.getInstance().getLock().unlock();
            }
        }
    };

    /**
     * Waits at least one frame duration from FrameRate, and longer when the last capture is
     * already old. Example: duration 100 ms with the capture taken 50 ms ago gives max(100, 150) =
     * 150 ms, so slow captures lower the frame rate.
     */
    private static long getFrameDelay(Long lastFrameTime) {
        long frameDurationMs = FrameRate.getFrameDurationMs(SessionManager.getInstance().getVideoSettings().getFrameRateMode(), 100L);

        if (lastFrameTime == null) {
            return frameDurationMs;
        }

        return Math.max(frameDurationMs, Math.round(3.0 * (System.currentTimeMillis() - lastFrameTime)));
    }

    /**
     * Single frames wait for the lock. Video frames that find it busy retry after one frame
     * duration, and in that case nextFrameRunnable is not posted for this attempt.
     */
    private void obtainFrame(RecordingMode mode, boolean waitForLock) {
        if (waitForLock) {
            SessionManager.getInstance().getLock().lock();
        } else {
            if (!SessionManager.getInstance().getLock().tryLock()) {
                BackgroundExecutor.postDelayed(videoFrameRunnable, getFrameDelay(null));
                return;
            }
        }

        try {
            obtainNextFrame(mode);
        } finally {
            SessionManager.getInstance().getLock().unlock();
        }
    }

    /**
     * SingleFrame mode proceeds even when no capture is running. lastFrameTime is cleared first,
     * so every early return below means no frame, except the path where the disk is not in normal
     * state.
     */
    private void obtainNextFrame(RecordingMode mode) {
        if (!screenCapture.isCapturing()
                && mode == RecordingMode.Video) {
            return;
        }

        try {
            lastFrameTime = null;

            frameOptions.update(SessionManager.getInstance());

            updateFrameBitmap(mode);

            // When frameOptions does not report normal disk state, nothing is drawn, but the frame
            // still counts as produced.
            if (!frameOptions.isDiskNormal()) {
                if (frameBitmap == null) {
                    updateFrameBitmap(mode);
                }

                lastFrameTime = System.currentTimeMillis();

                return;
            }

            if (hasRunningAnimations()) {
                lastFrameTime = null;

                return;
            }

            Activity currentActivity = SessionManager.getInstance().getRecordingGate().getCurrentActivity();
            if (currentActivity == null) {
                lastFrameTime = null;

                return;
            }

            List<View> views = findViewsToDraw(currentActivity);
            if (CollectionUtils.isEmpty(views)) {
                return;
            }

            // A change in window count after the first frame holds layoutThrottle, so frames with
            // active ripples are dropped for a while.
            if (lastViewCount != -1
                    && lastViewCount != views.size()) {
                layoutThrottle.setActiveIfChanged(true);
            }

            lastViewCount = views.size();
            // Stamped before drawing, so the frame time and getFrameDelay's elapsed time include
            // the draw.
            lastFrameTime = System.currentTimeMillis();

            Orientation screenType = Orientation.fromCurrentConfig(SessionManager.getInstance().getApplication());

            // List.hashCode depends on the elements and their order, so reordered or replaced
            // windows usually change it.
            int viewsHashCode = views.hashCode();

            boolean hasScreenTypeChanged = (lastScreenType != null && screenType != lastScreenType);
            // Areas that no window covers, such as the offset margins, would otherwise keep pixels
            // from an older frame, so the canvas is cleared on a single capture, a rotation or a
            // new window list.
            if (mode == RecordingMode.SingleFrame || hasScreenTypeChanged || (lastViewsHash != null && lastViewsHash != viewsHashCode)) {
                canvas.drawRGB(0, 0, 0);
            }

            if (lastViewsHash == null || lastViewsHash != viewsHashCode) {
                registerScrollListeners(views);
            }

            // State is updated before the throttle check, so a skipped frame still becomes the
            // baseline for the next comparison.
            lastScreenType = screenType;
            lastViewsHash = viewsHashCode;

            if (hasScreenTypeChanged) {
                rotationThrottle.setActiveIfChanged(true);
            }

            // A frame is dropped while scrolling, touching or a recent rotation is held.
            if (hasPendingChanges()) {
                lastFrameTime = null;

                return;
            }

            drawViewsByScreenType(views, screenType);
        } catch (Exception | OutOfMemoryError exc) {
            JalvibexLogger.logError(TAG, "mObtainNextFrameRunnable failed", exc);

            lastFrameTime = null;
        } finally {
            // Video mode chains nextFrameRunnable after every outcome, including early returns and
            // failures, which keeps the loop running; single frames never do.
            if (mode == RecordingMode.Video) {
                handler.post(nextFrameRunnable);
            }
        }
    }

    /**
     * Returns true when any registered animator other than an endlessly repeating ValueAnimator is
     * active, so an endless animation alone does not stop every frame. A failure while iterating
     * nulls the list and disables the check for the rest of the session.
     */
    private boolean hasRunningAnimations() {
        if (!animationHandlerReady) {
            // the reflection lookup is attempted only once, whether or not it succeeds
            try {
                Class<?> animationHandlerClass = Class.forName("android.animation.AnimationHandler");
                Object animationHandlerInstance = animationHandlerClass.getMethod("getInstance").invoke(animationHandlerClass);

                Field animationCallbacksField = animationHandlerClass.getDeclaredField("mAnimationCallbacks");
                animationCallbacksField.setAccessible(true);

                Object callbacksValue = animationCallbacksField.get(animationHandlerInstance);

                if (callbacksValue instanceof List) {
                    animationCallbacks = (List<?>)callbacksValue;
                }
            } catch (Exception exc) {
                JalvibexLogger.logError(TAG, "Failed to initialize AnimationHandler.", exc);
            }

            animationHandlerReady = true;
        }

        if (animationCallbacks != null) {
            try {
                for (Object callback : animationCallbacks) {
                    if (callback instanceof ValueAnimator) {
                        ValueAnimator animator = (ValueAnimator)callback;

                        if (animator.getRepeatCount() == ValueAnimator.INFINITE) {
                            continue;
                        }

                        return true;
                    } else if (callback instanceof AnimatorSet) {
                        AnimatorSet set = (AnimatorSet)callback;

                        if (hasRepeatingAnimation(set)) {
                            return true;
                        }
                    }
                }

                return false;
            } catch (Exception exc) {
                JalvibexLogger.logError(TAG, "Failed to invoke getAnimationCountMethod()", exc);

                animationCallbacks = null;

                return false;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any nested ValueAnimator has a repeat count other than INFINITE; a
     * null set, an empty set or one with only infinite animators gives false.
     */
    private static boolean hasRepeatingAnimation(AnimatorSet set) {
        if (set == null) {
            return false;
        }

        boolean result = false;

        ArrayList<Animator> animators = set.getChildAnimations();

        for (int i = 0; i < animators.size(); i++) {
            Animator animator = animators.get(i);

            if (animator instanceof AnimatorSet) {
                result |= hasRepeatingAnimation((AnimatorSet)animator);
            } else if (animator instanceof ValueAnimator) {
                ValueAnimator valueAnimator = (ValueAnimator) animator;

                boolean isInfinite = (valueAnimator.getRepeatCount() == ValueAnimator.INFINITE);

                result |= !isInfinite;
            }

            if (result) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the activity cannot be used, has no window, is excluded, or has no
     * attached decor view; otherwise it turns off the decor view's drawing cache before returning
     * it.
     */
    private static View getDecorViewForCapture(Activity activity) {
        if (!ViewUtils.canBeUsed(activity)) {
            return null;
        }

        Window window = activity.getWindow();

        if (window == null) {
            return null;
        }

        if (isExcludedActivity(activity)) {
            return null;
        }

        View decorView = window.getDecorView();
        if (decorView == null || !ViewUtils.isAttachedToWindowSafe(decorView)) {
            return null;
        }

        if (decorView.isDrawingCacheEnabled()) {
            decorView.setDrawingCacheEnabled(false);
        }

        return decorView;
    }

    private static boolean isExcludedActivity(Activity activity) {
        // Matches the exact runtime class, so subclasses of an excluded activity class are not
        // excluded.
        return SessionManager.activityClasses.contains(activity.getClass());
    }

    /**
     * True when the sizes match directly or with width and height swapped. Example: 1080x2400
     * against 2400x1080 gives true.
     */
    private static boolean sizesMatchRotated(int clipWidth, int frameWidth, int clipHeight, int frameHeight) {
        return clipWidth == frameWidth && clipHeight == frameHeight
                || clipWidth == frameHeight && clipHeight == frameWidth;
    }

    /**
     * Any scroll in a registered view tree holds scrollThrottle, so frames are skipped during
     * scrolling.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            synchronized (scrollThrottle) {
                scrollThrottle.setActiveIfChanged(true);
            }
        }
    };

    /**
     * Touch activity holds touchThrottle, so frames are skipped while the user is touching the
     * screen.
     */
    private final TouchOverlay.TouchStateListener touchStateListener = new TouchOverlay.TouchStateListener() {
        @Override
        public void onTouchActiveChanged(boolean active) {
            synchronized (touchThrottle) {
                touchThrottle.setActive(active);
            }
        }
    };

    /**
     * A window counts as opaque unless it is floating, or translucent without a solid background
     * of its own.
     */
    private static boolean isOpaqueView(View view, ActivityThemeInfo themeInfo) {
        boolean hasBackground = ViewUtils.hasSolidBackground(view, false);
        return !((themeInfo.IsWindowTranslucent && !hasBackground) || themeInfo.IsWindowFloating);
    }

    /**
     * Holds one ripple's pressed and focused flags and its ripple and background objects.
     * saveState records them and clears them so the ripple draws as idle, and restoreState puts
     * them back on the same drawable.
     */
    private static class RippleState
    {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        void saveState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            savedPressed = ViewReflection.getRippleActiveField().getBoolean(drawable);
            ViewReflection.getRippleActiveField().setBoolean(drawable, false);

            savedFocused = ViewReflection.getRippleBackgroundActiveField().getBoolean(drawable);
            ViewReflection.getRippleBackgroundActiveField().setBoolean(drawable, false);

            savedRipple = ViewReflection.getRippleField().get(drawable);
            ViewReflection.getRippleField().set(drawable, null);

            savedBackground = ViewReflection.getRippleBackgroundField().get(drawable);
            ViewReflection.getRippleBackgroundField().set(drawable, null);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        void restoreState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            ViewReflection.getRippleActiveField().setBoolean(drawable, savedPressed);
            ViewReflection.getRippleBackgroundActiveField().setBoolean(drawable, savedFocused);
            ViewReflection.getRippleField().set(drawable, savedRipple);
            ViewReflection.getRippleBackgroundField().set(drawable, savedBackground);
        }

        boolean savedPressed;
        boolean savedFocused;
        Object savedRipple;
        Object savedBackground;
    }
}
