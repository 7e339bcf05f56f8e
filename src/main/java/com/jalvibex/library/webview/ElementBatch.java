package com.jalvibex.library.webview;

/**
 * A batch of elements with counts and a ratio filled in by the caller.
 */
public class ElementBatch {
    public final ViewInfo[] elements;
    public int totalCount;
    public int visibleCount;
    public float ratio;

    public ElementBatch(ViewInfo[] elements) {
        this.elements = elements;
    }
}
