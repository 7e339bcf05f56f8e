/*
 * Adds to a RectHistory a weak reference to its view, plus a position and an index for package
 * code to fill in.
 */
package com.jalvibex.library.hiding;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

class ViewRecord extends RectHistory {
    private final WeakReference<View> viewRef;

    /*package*/ Point position;
    Integer index;

    /*package*/ ViewRecord(WeakReference<View> viewReference) {
        super();
        viewRef = viewReference;
    }

    /*package*/ View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
