package com.jalvibex.library.hiding;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.AjaxEventBridge;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.gui.ViewUtils;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Secure areas of the screen and the input on them: the app's rectangles, hidden views (secure
 * views, password fields, payment views) and web views whose page reports hidden elements.
 * Answers which areas of a frame must be covered, and the input queries of the trigger conditions.
 * No touches are fed in here, so "input" is the focus of a hidden field, "tap" focus entering one,
 * "press" typing into one, "gesture" a scroll or jump of a hidden view or web view, "touch" a page
 * loading in a web view and "event" any input or a page load finishing.
 */
public class InputHistory implements NotOnlyDialogClosedListener, OffsetListenerHolder.OffsetCallback {
    private static final String TAG = InputHistory.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Rect history kept per view, the same window WebHider keeps for its page elements.
     */
    private static final long HISTORY_MS = 600;

    private final ArrayList<Rect> rectangles = new ArrayList<>();
    private final List<HiderBase> hiders = new ArrayList<>();
    private final List<ViewRecord> roots = new ArrayList<>();
    private final AjaxEventBridge ajaxBridge = new AjaxEventBridge();
    private OffsetListenerHolder offsetHolder;
    private WebHider lastWebHider;
    private volatile long closeTime;
    private volatile long tapTime;
    private volatile long pressTime;

    public InputHistory(JalvibexState state) {
        state.setNotOnlyDialogClosedListener(this);
    }

    @Override
    public void onNotOnlyDialogClosed() {
        closeTime = System.currentTimeMillis();
    }

    // region Secure areas

    public void addRectangle(Rect rect) {
        synchronized (rectangles) {
            rectangles.add(new Rect(rect));
        }
    }

    public void removeRectangle(Rect rect) {
        synchronized (rectangles) {
            rectangles.remove(rect);
        }
    }

    public void clearRectangles() {
        synchronized (rectangles) {
            rectangles.clear();
        }
    }

    public ArrayList<Rect> getRectangles() {
        synchronized (rectangles) {
            return new ArrayList<>(rectangles);
        }
    }

    /**
     * A container (a payment form, a tagged layout) counts as one edit field with all its children.
     */
    public void addView(View view, boolean container) {
        if (findHider(view) != null) {
            return;
        }

        HiderBase hider = new HiderBase(view, view.getRootView(), false);
        hider.editKind = EditFieldKind.classify(view, container);
        addHider(hider, view);

        if (view instanceof EditText) {
            ((EditText) view).addTextChangedListener(textWatcher);
        }
    }

    public void addHiddenView(View view, boolean container) {
        addView(view, container);
    }

    /**
     * Every view of the activity whose id is declared in the layout is hidden.
     */
    public void addViews(@LayoutRes int layoutId, Activity activity) {
        try {
            XmlResourceParser parser = activity.getResources().getLayout(layoutId);
            try {
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    int id = type == XmlPullParser.START_TAG ? parser.getAttributeResourceValue(ANDROID_NS, "id", 0) : 0;
                    View view = id == 0 ? null : activity.findViewById(id);
                    if (view != null) {
                        addView(view, false);
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to add the views of a layout.", e);
        }
    }

    public void removeView(View view) {
        HiderBase hider = findHider(view);
        if (hider == null) {
            return;
        }

        synchronized (hiders) {
            hiders.remove(hider);
        }
        view.removeOnLayoutChangeListener(layoutListener);
        if (view instanceof EditText) {
            ((EditText) view).removeTextChangedListener(textWatcher);
        }
    }

    /**
     * The page script reports the elements to hide; a web view whose client could not be hooked
     * has no script and is hidden whole.
     */
    public void addWebView(WebView webView) {
        HiderBase existing = findHider(webView);
        WebHider hider;
        if (existing instanceof WebHider) {
            hider = (WebHider) existing;
        } else {
            hider = new WebHider(webView, webView.getRootView(), webView);
            addHider(hider, webView);
        }

        SessionManager.getInstance().getWebViewHooks().attach(webView, hider);
        hider.setBypass(hider.shouldTrack(webView));
        lastWebHider = hider;
    }

    /**
     * Password fields of the activity are hidden, also those added later; focus, scrolling and
     * app bar offsets of its window are followed.
     */
    public void trackActivity(Activity activity) {
        final View root = activity.getWindow().getDecorView();

        boolean tracked = false;
        synchronized (hiders) {
            Iterator<ViewRecord> iterator = roots.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next().getView();
                tracked |= view == root;
                if (view == null) {
                    iterator.remove();
                }
            }
            if (!tracked) {
                roots.add(new ViewRecord(new WeakReference<>(root)));
            }
        }

        if (tracked) {
            scanViews(root);
            return;
        }

        ViewTreeObserver observer = root.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(focusListener);
        observer.addOnScrollChangedListener(scrollListener);
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scanViews(root);
            }
        });
        scanViews(root);
    }

    /**
     * Hidden elements and focus reported by a wrapper's web view go to the latest web view.
     */
    public void updateViews(String json) {
        if (lastWebHider != null) {
            lastWebHider.getWebListener().onViewsUpdated(json);
        }
    }

    public void onFocusChanged(String state) {
        if (lastWebHider != null) {
            lastWebHider.getWebListener().onFocusChanged(state);
        }
    }

    public void onAjaxNetworkEvent(String eventInfo) {
        ajaxBridge.onAjaxNetworkEvent(eventInfo);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        updateRects();
    }

    // endregion

    /**
     * Rects (screen pixels) to cover in a frame taken at maxTime: where the hidden views and page
     * elements were from minTime on, and the app's rectangles. Without view drawing the keyboard is
     * captured too, so it is covered while a hidden field has focus.
     */
    public CoverageResult getCoverage(long minTime, long maxTime, int windowMode, boolean viewDrawing) {
        List<CoveredRect> result = new ArrayList<>();
        long now = System.currentTimeMillis();

        synchronized (hiders) {
            updateRects();

            for (HiderBase hider : hiders) {
                View view = hider.getView();
                if (view == null) {
                    continue;
                }

                Rect frame = ViewUtils.getDecorViewWinFrame(view.getRootView());
                Rect area = frame == null ? null : new Rect(frame);

                if (CoveredRect.computeCoverage(hider.getVisibleRects(), null, area, minTime, maxTime, windowMode, result) == ScreenCoverage.WholeScreen) {
                    return new CoverageResult(ScreenCoverage.WholeScreen, null);
                }

                if (!viewDrawing && area != null && hider.isFocusedSince(now + 1)) {
                    DisplayMetrics dm = SessionManager.getInstance().getDeviceInfo().getRealDisplayMetrics(SessionManager.getInstance().getApplication());
                    if (ViewUtils.isSoftKeyboardShown(dm, area)) {
                        result.add(new CoveredRect(now, new Rect(0, area.bottom, dm.widthPixels, dm.heightPixels), windowMode));
                    }
                }
            }
        }

        synchronized (rectangles) {
            for (Rect rect : rectangles) {
                CoveredRect.computeCoverage(Collections.singletonList(new CoveredRect(now, new Rect(rect), windowMode)),
                        null, null, minTime, maxTime, windowMode, result);
            }
        }

        return new CoverageResult(result.isEmpty() ? ScreenCoverage.None : ScreenCoverage.Rects, result);
    }

    // region Trigger queries

    public boolean hasInputFor(Context context) {
        // held after now: focused at this moment
        long now = System.currentTimeMillis() + 1;
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                View view = hider.getView();
                if (view != null && hider.isFocusedSince(now) && (view.getContext() == context || ViewUtils.getContext(view) == context)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasInputAfterClose() {
        return hasInputSince(closeTime);
    }

    public boolean hasGestureSince(long time) {
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                List<CoveredRect> rects = hider.getRects();
                if (hider.isScrollingSince(time) || hider.isJumpingSince(time) ||
                        (rects.size() > 1 && rects.get(rects.size() - 1).timestamp >= time)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hidden field has focus now; with web set, also an element of a page.
     */
    public boolean hasInput(boolean web) {
        long now = System.currentTimeMillis() + 1;
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                if ((web || !(hider instanceof WebHider)) && hider.isFocusedSince(now)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasEventSince(long time) {
        if (hasInputSince(time)) {
            return true;
        }

        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                if (hider instanceof WebHider && ((WebHider) hider).isSettledSince(time)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPendingInput() {
        return hasInput(true);
    }

    public boolean hasInputSince(long time) {
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                if (hider.isFocusedSince(time)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasTapSince(long time) {
        return tapTime >= time;
    }

    public boolean hasPressSince(long time) {
        return pressTime >= time;
    }

    public boolean hasUiInputSince(long time) {
        return hasTapSince(time) || hasPressSince(time);
    }

    public boolean hasTouchSince(long time) {
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                if (hider instanceof WebHider && ((WebHider) hider).isTouchingSince(time)) {
                    return true;
                }
            }
        }
        return false;
    }

    // endregion

    private HiderBase findHider(View view) {
        synchronized (hiders) {
            for (HiderBase hider : hiders) {
                if (hider.getView() == view) {
                    return hider;
                }
            }
        }
        return null;
    }

    private void addHider(HiderBase hider, View view) {
        hider.timestamp = System.currentTimeMillis();
        hider.focused = view.hasFocus();
        hider.setEnabled(true);
        view.addOnLayoutChangeListener(layoutListener);

        synchronized (hiders) {
            hiders.add(hider);
            updateRects();
        }
    }

    /**
     * Records where each hidden view is now; hiders of collected views are dropped.
     */
    private void updateRects() {
        Application application = SessionManager.getInstance().getApplication();
        if (application == null) {
            // not launched yet: the first coverage query records the rects
            return;
        }

        long now = System.currentTimeMillis();
        int windowId = SessionManager.getInstance().getDeviceInfo().getOrientation(application);

        synchronized (hiders) {
            Iterator<HiderBase> iterator = hiders.iterator();
            while (iterator.hasNext()) {
                HiderBase hider = iterator.next();
                View view = hider.getView();
                if (view == null) {
                    iterator.remove();
                    continue;
                }

                hider.refresh();

                Rect rect = new Rect();
                if (view.isShown()) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                }
                hider.addIfChanged(now, rect, windowId);
                Timestamped.Expiry.removeExpired(hider, HISTORY_MS);
            }
        }
    }

    private void scanViews(View view) {
        if (view instanceof EditText && EditFieldKind.classify(view, false) == EditFieldKind.PasswordEdit) {
            addView(view, false);
        } else if (hasAppBarLayout() && view instanceof AppBarLayout) {
            AppBarLayout appBar = (AppBarLayout) view;
            appBar.removeOnOffsetChangedListener(getOffsetHolder().getListener());
            appBar.addOnOffsetChangedListener(getOffsetHolder().getListener());
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scanViews(group.getChildAt(i));
            }
        }
    }

    private static Boolean appBarLayoutPresent;

    /**
     * The design library is the host's; AppBarLayout is touched only when the host has it.
     */
    private static boolean hasAppBarLayout() {
        if (appBarLayoutPresent == null) {
            try {
                Class.forName("android.support.design.widget.AppBarLayout");
                appBarLayoutPresent = true;
            } catch (Throwable e) {
                appBarLayoutPresent = false;
            }
        }
        return appBarLayoutPresent;
    }

    private OffsetListenerHolder getOffsetHolder() {
        if (offsetHolder == null) {
            offsetHolder = new OffsetListenerHolder(this);
        }
        return offsetHolder;
    }

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            HiderBase hider = findHider(v);
            if (hider != null) {
                hider.onLayoutChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
            updateRects();
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            updateRects();
        }
    };

    /**
     * A hidden view keeps the time it last had focus when it loses it.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long now = System.currentTimeMillis();
            synchronized (hiders) {
                for (HiderBase hider : hiders) {
                    View view = hider.getView();
                    if (view == null || hider instanceof WebHider) {
                        continue;
                    }

                    boolean focused = view.hasFocus();
                    if (hider.focused && !focused) {
                        hider.focusLostTime = now;
                    } else if (!hider.focused && focused) {
                        tapTime = now;
                    }
                    hider.focused = focused;
                }
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            pressTime = System.currentTimeMillis();
        }
    };
}
