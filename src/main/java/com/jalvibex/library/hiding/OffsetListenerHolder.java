/*
 * Wraps an OffsetCallback in an AppBarLayout.OnOffsetChangedListener that forwards each offset
 * change unchanged. getListener returns the one instance built in the constructor, so the same
 * object can be given when adding and when removing the listener.
 */
package com.jalvibex.library.hiding;

import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;

/*package*/ class OffsetListenerHolder {
    private final AppBarLayout.OnOffsetChangedListener listener;
    private final OffsetCallback callback;

    public OffsetListenerHolder(@NonNull OffsetCallback handler) {
        callback = handler;

        listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                callback.onOffsetChanged(appBarLayout, verticalOffset);
            }
        };
    }

    public AppBarLayout.OnOffsetChangedListener getListener() {
        return listener;
    }

    public interface OffsetCallback {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
