/*
 * Keeps an ordered list of CoveredRect entries for one view. Subclasses override addRect and
 * removeAt to react to each change.
 */
package com.jalvibex.library.hiding;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class RectHistory {
    private final List<CoveredRect> rects = new ArrayList<>();

    List<CoveredRect> getRects() {
        return rects;
    }

    void addRect(CoveredRect rect) {
        rects.add(rect);
    }

    /**
     * Appends only when rect differs from the latest entry, e.g. the same bounds twice returns
     * false the second time; it goes through addRect so overrides run.
     */
    boolean addIfChanged(long timestamp, Rect rect, int windowId) {
        if (rects.size() == 0 ||
                !rects.get(rects.size() - 1).value.equals(rect)) {
            CoveredRect data = new CoveredRect(timestamp, rect, windowId);
            addRect(data);
            return true;
        }
        return false;
    }

    void removeAt(int index) {
        rects.remove(index);
    }
}
