package com.jalvibex.library.webview;

/**
 * A batch of elements with the web view's scroll offsets and density, filled in by the caller.
 */
public class ElementBatch {
    public final ViewInfo[] elements;
    public int scrollY;
    public int scrollX;
    public float density;

    public ElementBatch(ViewInfo[] elements) {
        this.elements = elements;
    }
}
