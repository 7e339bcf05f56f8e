/*
 * Holds the shared state of a hider on top of the RectHistory of a view's rects. That state is
 * weak references to the hidden view and its anchor view, an enabled switch, focus fields and a
 * cached system-overlay check. Its scrolling, jumping, tracking, refresh and layout hooks do
 * nothing or answer false here, and WebHider overrides them.
 */
package com.jalvibex.library.hiding;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

class HiderBase extends RectHistory {
    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public View getAnchorView() {
        return rootViewRef == null ? null : rootViewRef.get();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Weak references, so the hider does not by itself keep the views from being garbage
     * collected; either getter returns null once a view is collected.
     */
    private final WeakReference<View> viewRef;
    private final WeakReference<View> rootViewRef;
    private boolean enabled;
    /**
     * Null until isSystemOverlay finds window layout params; its two early returns leave it null,
     * so the lookup runs again on the next call.
     */
    private Boolean systemOverlay;

    long timestamp;
    EditFieldKind editKind;
    final boolean isWebView;
    Boolean focused;
    Long focusLostTime;
    WeakReference<View> rootViewRef2;

    public HiderBase(View view, View rootView, boolean webView) {
        super();
        viewRef = view == null ? null : new WeakReference<>(view);

        rootViewRef = rootView == null ? null : new WeakReference<>(rootView);

        isWebView = webView;
    }

    /**
     * Also true after focus was lost at or after time, e.g. focusLostTime 1000 with time 900 gives
     * true.
     */
    public boolean isFocusedSince(long time) {
        // Unboxes focused, so it must be set before this is called.
        return focused || (focusLostTime != null && focusLostTime >= time);
    }

    public boolean isSystemOverlay(View rootView) {
        if (systemOverlay == null) {
            View view = rootView.getRootView();

            if (view == null) {
                return false;
            }

            ViewGroup.LayoutParams p = view.getLayoutParams();
            if (!(p instanceof WindowManager.LayoutParams)) {
                return false;
            }

            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) p;
            // True only for system window types, such as an application overlay; application
            // windows and their sub-windows cache false.
            systemOverlay = wlp.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
        }
        return systemOverlay;
    }

    /**
     * Returns the recorded history list itself; WebHider overrides this with the element rects
     * derived from it.
     */
    public List<CoveredRect> getVisibleRects() {
        return getRects();
    }

    public void refresh() {
        // no op
    }

    public boolean isScrollingSince(long time) {
        return false;
    }

    public boolean isJumpingSince(long time) {
        return false;
    }

    public boolean shouldTrack(View view) {
        return false;
    }

    public void onLayoutChanged(int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // no op
    }
}
