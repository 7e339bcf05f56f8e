package com.jalvibex.library.webview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards hierarchy events to the wrapped listener, ignoring events raised while one of the same
 * kind is in progress.
 */
class ChildChangeListener implements ViewGroup.OnHierarchyChangeListener {
    private ViewGroup.OnHierarchyChangeListener wrapped;
    private boolean addingChild;
    private boolean removingChild;

    ChildChangeListener(ViewGroup.OnHierarchyChangeListener wrapped) {
        this.wrapped = wrapped;
    }

    ViewGroup.OnHierarchyChangeListener getWrapped() {
        return wrapped;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Protect from endless loop
        if (addingChild) {
            return;
        }
        addingChild = true;
        if (wrapped != null) {
            wrapped.onChildViewAdded(parent, child);
        }
        addingChild = false;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Protect from endless loop
        if (removingChild) {
            return;
        }
        removingChild = true;
        if (wrapped != null) {
            wrapped.onChildViewRemoved(parent, child);
        }
        removingChild = false;
    }
}
