/*
 * Turns element rectangles reported by a page script inside a web view into screen rectangles to
 * cover. The script's reports arrive through the JavaScript interface callbacks and are stored as
 * timed batches together with the scroll offsets and scale at that moment. Scroll and scale
 * changes add further batches that reuse the latest elements. getVisibleRects unions the view's
 * own rects from the last 600 ms, then scales each batch's elements by density, shifts them by
 * that union and the batch scroll, and clips them to the union. The result is cached until a new
 * rect, batch or scroll invalidates it, and TimedFlag fields, each locked on itself, report focus,
 * scrolling, jumps, page loads and settling since a given time.
 */
package com.jalvibex.library.hiding;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.webview.ElementBatch;
import com.jalvibex.library.webview.PageEventListener;
import com.jalvibex.library.webview.ScaleListener;
import com.jalvibex.library.webview.ViewInfo;
import com.jalvibex.library.webview.ViewJsCallbacks;
import com.jalvibex.library.webview.WebViewHooks;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebHider extends HiderBase {
    @SuppressWarnings("unused")
    private static final String TAG = WebHider.class.getSimpleName();

    /**
     * Timed element batches; guarded by its own lock because the JavaScript callback and the
     * scroll paths both change it.
     */
    private final List<TimedValue<ElementBatch>> pointHistory = new ArrayList<>();
    /**
     * Cached output of getVisibleRects, cleared and refilled in place; callers get this same list
     * each time.
     */
    private final List<CoveredRect> hiddenRects = new ArrayList<>();
    private final WeakReference<View> webViewRef;

    private Integer jitterPx; /* initialized on first use */
    private Integer moveThresholdPx; /* initialized on first use */
    /**
     * Reused buffer for the view rects collected by computeRecentRect.
     */
    private final ArrayList<CoveredRect> rectsInWindow = new ArrayList<>();
    /**
     * OnFalse mode stamps the time focus is lost, so isFocusedSince covers both current focus and
     * a loss at or after the asked time.
     */
    private final TimedFlag focusFlag = new TimedFlag(TimedFlag.TriggerMode.OnFalse);
    /**
     * Stamped each time recordScroll stores a new batch.
     */
    private final TimedFlag scrollFlag = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    /**
     * Stamped only when a recorded scroll moves at least the 15dp jump threshold.
     */
    private final TimedFlag jumpFlag = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    /**
     * Stamped on every page finish; its active state stays false, so isSettledSince is true only
     * if a page finished at or after the asked time.
     */
    private final TimedFlag settleFlag = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    /**
     * Active from page start until finish or error, and OnFalse mode stamps that end, so
     * isTouchingSince spans a page load and its recent end.
     */
    private final TimedFlag touchFlag = new TimedFlag(TimedFlag.TriggerMode.OnFalse);
    /**
     * Scale last recorded; volatile because it is read and written from both the JavaScript
     * callback and the scroll and scale paths.
     */
    private volatile float density;
    /**
     * Cleared by every change to rects or batches; getVisibleRects rebuilds when it is false.
     */
    private volatile boolean cacheValid;
    private Rect lastRect;
    /**
     * When set, getVisibleRects returns the raw view rects and skips the element translation.
     */
    private boolean bypass;

    WebHider(View view, View rootView, View webView) {
        super(view, rootView, false);
        webViewRef = new WeakReference<>(webView);

        // Starts from the display density and is later replaced by scales reported through
        // recordScroll.
        density = SessionManager.getInstance().getDeviceInfo()
                .getDisplayMetrics(SessionManager.getInstance().getApplication()).density;

        registerScrollListener(webView);
    }

    void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public ViewJsCallbacks getWebListener() {
        return webListener;
    }

    public ScaleListener getScrollListener() {
        return scrollListener;
    }

    public PageEventListener getTouchListener() {
        return touchListener;
    }

    @Override
    public boolean isFocusedSince(long time) {
        synchronized (focusFlag) {
            return focusFlag.isHeldSince(time);
        }
    }

    @Override
    public List<CoveredRect> getVisibleRects() {
        if (bypass) {
            return getRects();
        }

        Rect rect = computeRecentRect();

        // Rebuilds when invalidated or when the view's recent union rect differs from the one the
        // cache was built from.
        if (!cacheValid || !ObjectUtils.equals(lastRect, rect)) {
            hiddenRects.clear();

            // indexOfRectAt reads the first view rect, so the rebuild needs at least one.
            if (getRects().size() > 0) {
                rebuildHiddenRects(rect);
            }

            cacheValid = true;
            lastRect = rect;
        }

        return hiddenRects;
    }

    @Override
    void addRect(CoveredRect rect) {
        super.addRect(rect);

        // new rect was added, previously added element rects became outdated
        cacheValid = false;
    }

    @Override
    void removeAt(int index) {
        super.removeAt(index);

        // rect is removed, previously added element rects became stale
        cacheValid = false;
    }

    @Override
    public void refresh() {
        // From API 23 the scroll change listener records scrolls, so polling here would only add
        // duplicates; older versions depend on this call.
        if (Build.VERSION.SDK_INT >= 23) {
            // the listener will update
            return;
        }

        View view = webViewRef.get();

        if (view != null) {
            recordScroll(view.getScrollX(), view.getScrollY(), density);
        }
    }

    @Override
    public boolean isScrollingSince(long time) {
        synchronized (scrollFlag) {
            return scrollFlag.isHeldSince(time);
        }
    }

    @Override
    public boolean isJumpingSince(long time) {
        synchronized (jumpFlag) {
            return jumpFlag.isHeldSince(time);
        }
    }

    @Override
    public boolean shouldTrack(View view) {
        // A WebView already hooked by WebViewHooks is left untracked; any other view is tracked.
        if (view instanceof WebView) {
            WebView w = (WebView) view;

            return !WebViewHooks.isHooked(w);
        }

        return true;
    }

    public boolean isSettledSince(long time) {
        synchronized (settleFlag) {
            return settleFlag.isHeldSince(time);
        }
    }

    public boolean isTouchingSince(long time) {
        synchronized (touchFlag) {
            return touchFlag.isHeldSince(time);
        }
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {

        final WebView w = (WebView) webViewRef.get();

        if (w == null) {
            return;
        }

        int oldW = oldRight - oldLeft;
        int oldH = oldBottom - oldTop;
        int newW = right - left;
        int newH = bottom - top;

        // Zero sizes are excluded, so a first layout from 0x0 or a collapse to zero does not
        // trigger; e.g. 1080x1500 to 1080x900 does. evaluateJavascript needs API 19.
        if (oldW != 0 && oldH != 0 && newW != 0 && newH != 0 && (oldW != newW || oldH != newH) && Build.VERSION.SDK_INT >= 19) {
            // size of WebView changed, ask the page script to report its hidden views again
            w.evaluateJavascript("(function() { " +
                    "if (window.jalvibex) { " +
                    "window.jalvibex.updateCurrentHiddenViews(); " +
                    "} })()", null);
        }
    }

    private void registerScrollListener(View view) {
        // scroll change listener is only available from API 23
        if (Build.VERSION.SDK_INT >= 23) {
            listenScrollChanges(view);
        }
    }

    /**
     * Lazy, because the application may not exist yet; until it does, 0 is returned and init is
     * retried, and a 0 slop makes any offset significant.
     */
    private int getTouchSlop() {
        if (jitterPx == null) {
            initThresholds();
        }

        return jitterPx == null ? 0 : jitterPx;
    }

    private int getMoveThreshold() {
        if (moveThresholdPx == null) {
            initThresholds();
        }

        return moveThresholdPx == null ? 0 : moveThresholdPx;
    }

    /**
     * E.g. density 2.75 gives a slop of round(5.5)=6 px and a jump threshold of round(41.25)=41
     * px.
     */
    private void initThresholds() {
        if (SessionManager.getInstance().getApplication() != null) {
            DisplayMetrics dm = SessionManager.getInstance().getDeviceInfo().getDisplayMetrics(SessionManager.getInstance().getApplication());

            // use 2dp as scrolling threshold
            jitterPx = Math.round(2 * dm.density);

            // we will consider 15dp move of layout as a jump to bottom or top
            moveThresholdPx = Math.round(15 * dm.density);
        }
    }

    private void rebuildHiddenRects(Rect rect) {
        // Null when the web view is gone or no view rect fell in the 600 ms window; hiddenRects
        // then stays empty.
        if (rect == null) {
            return;
        }

        synchronized (pointHistory) {
            for (int i = 0; i < pointHistory.size(); i++) {
                TimedValue<ElementBatch> point = pointHistory.get(i);
                if (point.value.elements.length == 0) {
                    // nothing to hide
                    continue;
                }

                // The view rect in force at the batch time supplies the window id for the batch's
                // rects.
                int rectIndex = indexOfRectAt(point);

                CoveredRect left = getRects().get(rectIndex);

                // The batch holds the scroll offsets recorded with it.
                int dx = rect.left - point.value.scrollX;
                // dx and dy map page pixels to screen: add the view's left/top, subtract the
                // scroll the batch was recorded at.
                int dy = rect.top - point.value.scrollY;
                // Rects from the newest batch get lastInGroup, which makes computeCoverage keep
                // them even outside its time window.
                boolean isLast = i == pointHistory.size() - 1;
                // Each batch uses its own recorded scale, so batches taken before a zoom still map
                // correctly.
                float density = point.value.density;

                for (int j = 0; j < point.value.elements.length; j++) {
                    Rect elementRect = point.value.elements[j].rect;

                    // over-snap every rectangle so the whole element is covered, then clip it to the view rect
                    Rect translated = new Rect();
                    // E.g. element left 40.3 at density 2 with rect.left 100 and scrollX 50:
                    // floor(80.6)=80, plus dx 50 gives 130, which the clip keeps.
                    translated.left = ((int) Math.round(Math.floor(elementRect.left * density))) + dx;
                    translated.left = Math.max(rect.left, translated.left);

                    translated.top = ((int) Math.round(Math.floor(elementRect.top * density))) + dy;
                    translated.top = Math.max(rect.top, translated.top);

                    // Right and bottom round up with ceil while left and top round down, so
                    // partial pixels are covered.
                    translated.right = ((int) Math.round(Math.ceil(elementRect.right * density))) + dx;
                    translated.right = Math.min(rect.right, translated.right);

                    translated.bottom = ((int) Math.round(Math.ceil(elementRect.bottom * density))) + dy;
                    translated.bottom = Math.min(rect.bottom, translated.bottom);

                    // Keeps the batch's own timestamp so coverage timing follows when the elements
                    // were reported.
                    CoveredRect hiddenRect = new CoveredRect(point.timestamp, translated, left.windowId);

                    hiddenRect.lastInGroup = isLast;
                    hiddenRects.add(hiddenRect);
                }
            }
        }
    }

    /**
     * Finds k with rect time k at or before the batch and rect time k+1 after it; e.g. rect times
     * 100, 200, 300: batch 250 gives 1, 50 gives 0, 300 or later gives 2.
     */
    private int indexOfRectAt(TimedValue<ElementBatch> point) {
        if (point.timestamp < getRects().get(0).timestamp) {
            return 0;
        } else if (point.timestamp >= getRects().get(getRects().size() - 1).timestamp) {
            return getRects().size() - 1;
        } else {
            for (int k = 0; k < getRects().size() - 1; k++) {
                if (point.timestamp >= getRects().get(k).timestamp && point.timestamp < getRects().get(k + 1).timestamp) {
                    return k;
                }
            }
        }

        return 0;
    }

    private Rect computeRecentRect() {
        View view = webViewRef.get();

        if (view == null || view.getContext() == null) {
            return null;
        }

        long timestamp = System.currentTimeMillis();

        // The orientation serves as the window id, so only the newest run of rects recorded in the
        // current orientation is used.
        int mode = SessionManager.getInstance().getDeviceInfo().getOrientation(view.getContext());

        // take the rects of the last 600 ms
        rectsInWindow.clear();
        // Only the collected rects are used, newest first, not the returned coverage; with null
        // touch point and area this also clears those stored fields on each accepted rect.
        CoveredRect.computeCoverage(getRects(), null, null, timestamp - 600, timestamp, mode, rectsInWindow);

        if (rectsInWindow.size() == 0) {
            return null;
        }

        return CoveredRect.unionRect(rectsInWindow);
    }

    private void recordScroll(int scrollX, int scrollY, float density) {
        boolean scrollChanged;
        boolean jumped;

        synchronized (pointHistory) {
            // Scroll entries copy the latest elements, so nothing is recorded before the first
            // script report.
            if (pointHistory.size() == 0) {
                return;
            }

            int threshold = getTouchSlop();

            ElementBatch last = pointHistory.get(pointHistory.size() - 1).value;

            // A scale change of at least 0.01 records a batch even without scrolling.
            boolean densityChanged = Math.abs(this.density - density) >= 0.01;

            // did we scroll more than threshold
            boolean significantOffset = Math.abs(last.scrollX - scrollX) >= threshold ||
                    Math.abs(last.scrollY - scrollY) >= threshold;

            if (!significantOffset && !densityChanged) {
                // no scroll -> nothing to change
                return;
            }

            int jumpThreshold = getMoveThreshold();

            // did we move more than the jump threshold
            jumped = Math.abs(last.scrollX - scrollX) >= jumpThreshold ||
                    Math.abs(last.scrollY - scrollY) >= jumpThreshold;

            // A scroll past the slop or a scale change marks scrollFlag active.
            scrollChanged = significantOffset || densityChanged;

            // need to add item about view offset since last update
            ElementBatch item = new ElementBatch(last.elements);

            item.scrollX = scrollX;
            item.scrollY = scrollY;
            item.density = density;

            // Same 600 ms window as script reports; e.g. now 10000 with entries at 9000, 9300,
            // 9700 drops only 9000, because 9300 stays in force until 9700.
            Timestamped.Expiry.removeExpired(pointHistory, 1200 / 2);

            pointHistory.add(new TimedValue<>(item, System.currentTimeMillis()));
        }

        // Updated after the batch is stored, so the next call compares against the new scale.
        this.density = density;

        // cached element rects are stale now
        cacheValid = false;

        synchronized (scrollFlag) {
            // The early return above means scrollChanged is true here, so each recorded scroll
            // stamps the time; setActiveIfChanged(false) returns early because active stays false.
            scrollFlag.setActiveIfChanged(scrollChanged);
        }

        synchronized (jumpFlag) {
            jumpFlag.setActiveIfChanged(jumped);
        }
    }

    @RequiresApi(api = 23)
    private void listenScrollChanges(View view) {
        view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Passes the current density, so a plain scroll never counts as a scale change.
                recordScroll(scrollX, scrollY, density);
            }
        });
    }

    private final ViewJsCallbacks webListener = new ViewJsCallbacks() {

        @Override
        @JavascriptInterface
        public void onFocusChanged(String state) {
            super.onFocusChanged(state);

            synchronized (focusFlag) {
                // Only the exact string "focus" activates; any other state, null included,
                // deactivates and stamps the loss time if focus was active.
                focusFlag.setActive("focus".equals(state));
            }
        }

        @Override
        @JavascriptInterface
        public void onViewsUpdated(String jsonEncodedArrayOfViews) {
            super.onViewsUpdated(jsonEncodedArrayOfViews);

            synchronized (pointHistory) {
                ElementBatch item;

                // Expires before adding, so the new batch is never removed and at least one older
                // batch can remain.
                Timestamped.Expiry.removeExpired(pointHistory, 600);

                ViewInfo[] viewInfos = ViewInfo.fromJsonArray(jsonEncodedArrayOfViews);

                item = new ElementBatch(viewInfos);
                View view = webViewRef.get();
                if (view != null) {
                    // Scroll offsets are taken when the report arrives; if the web view is gone
                    // they stay at the batch's defaults.
                    item.scrollX = view.getScrollX();
                    item.scrollY = view.getScrollY();
                }
                item.density = density;

                pointHistory.add(new TimedValue<>(item, System.currentTimeMillis()));
            }

            // Set outside the lock; the next getVisibleRects sees it through the volatile field.
            cacheValid = false;
        }
    };

    private final ScaleListener scrollListener = new ScaleListener() {
        @Override
        public void onScaleChanged(float oldScale, float newScale) {
            View view = webViewRef.get();

            if (view == null) {
                return;
            }

            // record the current scroll offset with the new scale
            recordScroll(view.getScrollX(), view.getScrollY(), newScale);
        }
    };

    private final PageEventListener touchListener = new PageEventListener() {
        @Override
        public void onPageStarted() {
            synchronized (touchFlag) {
                touchFlag.setActive(true);
            }
        }

        @Override
        public void onReceivedError() {
            synchronized (touchFlag) {
                touchFlag.setActive(false);
            }
        }

        @Override
        public void onPageFinished() {
            synchronized (settleFlag) {
                // setActiveIfChanged keeps the flag inactive, so each finish stamps a new time.
                settleFlag.setActiveIfChanged(true);
            }

            synchronized (touchFlag) {
                // Ending the load stamps touchFlag's time under its OnFalse mode, just as an error
                // does.
                touchFlag.setActive(false);
            }
        }
    };
}
