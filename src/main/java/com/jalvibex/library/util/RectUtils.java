/*
 * Geometry helpers for android.graphics.Rect: edge clamping, bounding union, copying, degeneracy
 * and on-screen tests. mergeRects shrinks a list by joining rectangles that share an exact
 * horizontal or vertical range. Its two passes work alike: they bucket rectangles in a SparseArray
 * by a packed key of the shared edge pair, then sort each bucket along the free axis. They fold
 * runs of overlapping neighbours into one rectangle and pass singletons through unchanged.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectUtils {
    /**
     * Raises each edge to at least min independently, so a rect lying wholly below min collapses,
     * e.g. (-5,-5,-1,-1) with min 0 becomes (0,0,0,0).
     */
    public static void clampToMinimum(Rect r, int min) {
        r.top = Math.max(min, r.top);
        r.bottom = Math.max(min, r.bottom);

        r.left = Math.max(min, r.left);
        r.right = Math.max(min, r.right);
    }

    /**
     * Bounding box of all rects; the first one is copied so no input is changed, and the list must
     * not be empty since get(0) is read first.
     */
    public static Rect unionOf(List<Rect> rects) {
        Rect r = new Rect(rects.get(0));
        Rect curR;
        for (int i = 1; i < rects.size(); i++) {
            curR = rects.get(i);
            r.left = Math.min(curR.left, r.left);
            r.top = Math.min(curR.top, r.top);

            r.right = Math.max(curR.right, r.right);
            r.bottom = Math.max(curR.bottom, r.bottom);
        }

        return r;
    }

    public static void copyInto(Rect from, Rect to) {
        to.left = from.left;
        to.right = from.right;
        to.top = from.top;
        to.bottom = from.bottom;
    }

    public static boolean isDegenerate(Rect r) {
        return r.top == r.bottom || r.left == r.right;
    }

    /**
     * True when any part of rect lies within 0..widthPixels by 0..heightPixels; a rect that only
     * touches an edge, such as right == 0, counts as off screen.
     */
    public static boolean isOnScreen (DisplayMetrics displayMetrics, Rect rect) {
        if (rect.right <= 0 || rect.bottom <= 0 ||
                rect.left >= displayMetrics.widthPixels || rect.top >= displayMetrics.heightPixels) {
            return false;
        }
        return true;
    }

    public static boolean isPoint(Rect rect) {
        return rect.left == rect.right && rect.top == rect.bottom;
    }

    /**
     * Merges overlapping rectangles: first rectangles with the same horizontal range are merged vertically,
     * then rectangles with the same vertical range are merged horizontally.
     *
     * @param toMerge which can be merged into one
     * @return rects optimised
     */
    public static List<Rect> mergeRects(List<Rect> toMerge) {
        // Zero or one rect returns the input list itself, otherwise a new list; there is one pass
        // each way, so rects produced by the horizontal pass are not merged vertically again.
        if (toMerge.size() <= 1) {
            return toMerge;
        }

        List<Rect> optimised = mergeVertically(toMerge);
        if (optimised.size() == 1) {
            return optimised;
        }

        return mergeHorizontally(optimised);
    }

    /**
     * Packs two ints into one SparseArray key; for a in 0..99999 and b in 0..21473 each pair has
     * its own key, e.g. (10, 200) gives 20000010.
     */
    private static int pairKey(int a, int b) {
        return a + b * 100000;
    }

    /**
     * Merges rects sharing the same left and right; output follows ascending SparseArray key
     * order, not input order.
     */
    private static List<Rect> mergeVertically(List<Rect> toMerge) {
        SparseArray<List<Rect>> groupsByWidth = new SparseArray<>();

        List<Rect> optimised = new ArrayList<>();

        // group by horizontal range (left, right):
        for (Rect rect : toMerge) {
            int key = pairKey(rect.left, rect.right);

            List<Rect> group = groupsByWidth.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groupsByWidth.put(key, group);
            }

            group.add(rect);
        }

        for (int i = 0; i < groupsByWidth.size(); ++i) {
            List<Rect> group = groupsByWidth.valueAt(i);
            if (group.size() == 1) {
                optimised.add(group.get(0));
                continue;
            }

            // Sorting by top puts overlapping rects next to each other; startFrom is the index of
            // the run's first member, ends is the index of its last, and bottom is the largest
            // bottom in the run.
            Collections.sort(group, byTop);
            int startFrom = 0;
            int ends = 0;
            int bottom = group.get(0).bottom;

            for (int j = 1; j < group.size(); ++j) {
                Rect prev = group.get(j - 1);
                Rect cur = group.get(j);

                // Each rect is tested only against its predecessor, not against the run's
                // accumulated bottom.
                boolean fullyOverlapped = MathUtils.overlaps(cur.top, cur.bottom, prev.top, prev.bottom);
                if (fullyOverlapped) {
                    bottom = Math.max(bottom, cur.bottom);
                    ++ends;
                } else {
                    // startFrom == ends means the finished run has one rect, emitted as is;
                    // otherwise one rect spans from the run's first top to its largest bottom.
                    if (startFrom == ends) {
                        optimised.add(prev);
                    } else {
                        optimised.add(new Rect(cur.left, group.get(startFrom).top, cur.right, bottom));
                    }

                    startFrom = j;
                    ends = j;
                    bottom = cur.bottom;
                }
            }

            // Flushes the last run, which the loop never emits, e.g. left 0, right 10, spans 0..5,
            // 3..8, 20..25: if overlaps accepts the first two, the output is (0,0,10,8) and
            // (0,20,10,25).
            if (startFrom == ends) {
                optimised.add(group.get(group.size() - 1));
            } else {
                optimised.add(new Rect(group.get(0).left, group.get(startFrom).top, group.get(0).right, bottom));
            }
        }

        return optimised;
    }

    /**
     * Mirror of mergeVertically with the axes swapped: it groups by top and bottom, sorts by left
     * and tracks the largest right.
     */
    private static List<Rect> mergeHorizontally(List<Rect> toMerge) {
        SparseArray<List<Rect>> groupsByHeight = new SparseArray<>();

        List<Rect> optimised = new ArrayList<>();

        // group by vertical range (top, bottom):
        for (Rect rect : toMerge) {
            int key = pairKey(rect.top, rect.bottom);

            List<Rect> group = groupsByHeight.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groupsByHeight.put(key, group);
            }

            group.add(rect);
        }

        for (int i = 0; i < groupsByHeight.size(); ++i) {
            List<Rect> group = groupsByHeight.valueAt(i);
            if (group.size() == 1) {
                optimised.add(group.get(0));
                continue;
            }

            Collections.sort(group, byLeft);
            int startFrom = 0;
            int ends = 0;
            int right = group.get(0).right;

            for (int j = 1; j < group.size(); ++j) {
                Rect prev = group.get(j - 1);
                Rect cur = group.get(j);

                boolean fullyOverlapped = MathUtils.overlaps(cur.left, cur.right, prev.left, prev.right);
                if (fullyOverlapped) {
                    right = Math.max(right, cur.right);
                    ++ends;
                } else {
                    if (startFrom == ends) {
                        optimised.add(prev);
                    } else {
                        optimised.add(new Rect(group.get(startFrom).left, cur.top, right, cur.bottom));
                    }

                    startFrom = j;
                    ends = j;
                    right = cur.right;
                }
            }

            if (startFrom == ends) {
                optimised.add(group.get(group.size() - 1));
            } else {
                optimised.add(new Rect(group.get(startFrom).left, group.get(0).top, right, group.get(0).bottom));
            }
        }

        return optimised;
    }

    /**
     * Orders by top only; rects with equal tops keep their list order because Collections.sort is
     * stable.
     */
    private static final Comparator<Rect> byTop = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return MathUtils.compare(lhs.top, rhs.top);
        }
    };

    /**
     * Orders by left only, with the same stability for equal values.
     */
    private static final Comparator<Rect> byLeft = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return MathUtils.compare(lhs.left, rhs.left);
        }
    };


}
