package com.jalvibex.library.hiding;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.MathUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A timestamped rectangle that should be covered.
 */
public class CoveredRect extends TimedValue<Rect> {
    public Integer touchX, touchY;
    public Integer rectRight, rectBottom;
    public Integer topOffset;
    public boolean clippedLeft;
    public final int windowId;

    boolean lastInGroup;

    public CoveredRect(long time, Rect rect, int window) {
        super(rect, time);
        windowId = window;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns a union of all rectangles.
     */
    public static Rect unionRect(List<CoveredRect> rects) {
        // Throws on an empty list; callers must pass at least one rect.
        Rect result = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); i++) {
            Rect r = rects.get(i).value;
            result.left = Math.min(r.left, result.left);
            result.top = Math.min(r.top, result.top);
            result.right = Math.max(r.right, result.right);
            result.bottom = Math.max(r.bottom, result.bottom);
        }

        return result;
    }

    /**
     * Returns the intersection of all rectangles.
     */
    public static Rect intersectRect(List<CoveredRect> rects) {
        Rect result = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); i++) {
            Rect r = rects.get(i).value;
            result.left = Math.max(r.left, result.left);
            result.top = Math.max(r.top, result.top);
            result.right = Math.min(r.right, result.right);
            result.bottom = Math.min(r.bottom, result.bottom);
        }

        // Disjoint rects give an empty rect with zero width or height instead of a negative size.
        result.right = Math.max(result.left, result.right);
        result.bottom = Math.max(result.top, result.bottom);

        return result;
    }

    /**
     * Decides from the multi-window state whether the rect needs the whole screen covered.
     */
    private static ScreenCoverage classifyCoverage(CoveredRect rect, Rect area, int windowMode, DisplayMetrics metrics) {
        // 45dp expressed in pixels for the current density.
        int pxUnderStatusBar = ViewUtils.dipsToPixels(SessionManager.getInstance().getApplication(), 45);

        // Resets offsets from any earlier classification so a rect is never left with stale
        // values.
        rect.topOffset = null;
        rect.clippedLeft = false;

        if (area != null) {
            MultiWindowState multiWindowState = MultiWindowState.get(area, windowMode, metrics);

            switch (multiWindowState) {
                case Left:
                    // Mutates the rect itself, clamping its left edge to the area.
                    rect.value.left = area.left;
                    rect.clippedLeft = true;
                    return ScreenCoverage.Rects;

                case Right:
                    // Right and Bottom cannot be expressed as a rect cover here, so the caller
                    // covers the whole screen.
                    return ScreenCoverage.WholeScreen;

                case Top:
                    rect.topOffset = pxUnderStatusBar;
                    return ScreenCoverage.Rects;

                case Bottom:
                    return ScreenCoverage.WholeScreen;
            }
        }

        return ScreenCoverage.Rects;
    }

    /**
     * Determines the amount of coverage that needs to happen to hide the specified rects.
     *
     * @param rects       The set of rects that needs to be hidden.
     * @param touchPoint  Optional point stored with each rect; may be null.
     * @param area        Optional area stored with each rect and used for the multi-window check; may be null.
     * @param minTime     Start of the time window.
     * @param maxTime     End of the time window.
     * @param currentMode The current window mode.
     * @param outRects    Receives the latest group of rects whose window id matches the current mode.
     */
    public static ScreenCoverage computeCoverage(List<CoveredRect> rects, Point touchPoint, Rect area, long minTime,
                                                 long maxTime, int currentMode, List<CoveredRect> outRects) {
        // With no history there is nothing to hide.
        if (rects.size() == 0) {
            return ScreenCoverage.None;
        }

        // Offsets and multi-window classification only apply in multi-window mode (isInMultiWindowMode).
        boolean addOffsets = SessionManager.getInstance().getRecordingGate().isInMultiWindowMode();

        DisplayMetrics dm = SessionManager.getInstance().getDeviceInfo().getDisplayMetrics(SessionManager.getInstance().getApplication());

        List<CoveredRect> validRects = new ArrayList<>();

        // process all but the latest, wrapping up those that overlap the specified window
        for (int i = 1; i < rects.size(); i++) {
            CoveredRect left = rects.get(i - 1);
            CoveredRect right = rects.get(i);

            // make sure we are within time window
            boolean shouldAdd = MathUtils.overlaps(left.timestamp, right.timestamp, minTime, maxTime);

            // always add last in group rect
            shouldAdd |= left.lastInGroup;

            if (shouldAdd) {
                // Degenerate point rects and rects off screen are dropped even if they fall within
                // the window.
                if (!RectUtils.isPoint(left.value) && RectUtils.isOnScreen(dm, left.value)) {
                    storeOffsets(left, touchPoint, area, addOffsets);

                    // The first rect that needs whole-screen coverage ends the scan; rects
                    // gathered so far are not written to outRects.
                    if (addOffsets && classifyCoverage(left, area, currentMode, dm) == ScreenCoverage.WholeScreen) {
                        return ScreenCoverage.WholeScreen;
                    }

                    validRects.add(left);
                }
            }
        }

        // always add the last rect in any case (no matter if we have overlaps or not)
        CoveredRect lastRect = rects.get(rects.size() - 1);

        if (!RectUtils.isPoint(lastRect.value) && RectUtils.isOnScreen(dm, lastRect.value)) {
            storeOffsets(lastRect, touchPoint, area, addOffsets);

            if (addOffsets && classifyCoverage(lastRect, area, currentMode, dm) == ScreenCoverage.WholeScreen) {
                return ScreenCoverage.WholeScreen;
            }

            validRects.add(lastRect);
        }


        // Only the newest contiguous run in the current window mode reaches outRects; for example,
        // window ids 1,1,2,1 with mode 1 yield only the last rect.
        collectWindowGroup(validRects, outRects, currentMode);

        return ScreenCoverage.Rects;
    }

    /**
     * Adds the last contiguous run of rects whose windowId matches the specified one, newest first.
     */
    private static void collectWindowGroup(List<CoveredRect> rects, List<CoveredRect> outRects, int windowId) {
        // skip rectangles from the end whose window ID does not match
        int i = rects.size() - 1;
        while (i >= 0 && rects.get(i).windowId != windowId) {
            i--;
        }

        // add rectangles from the end down to where we still match the window ID
        while (i >= 0 && rects.get(i).windowId == windowId) {
            outRects.add(rects.get(i));
            i--;
        }
    }

    private static void storeOffsets(CoveredRect rect, Point touchPoint, Rect area, boolean addOffsets) {
        rect.touchY = touchPoint == null ? null : touchPoint.y;
        rect.touchX = touchPoint == null ? null : touchPoint.x;
        // Area bounds are stored only when offsets are enabled; touch coordinates are stored
        // either way.
        rect.rectBottom = area == null || !addOffsets ? null : area.bottom;
        rect.rectRight = area == null || !addOffsets ? null : area.right;
    }
}
