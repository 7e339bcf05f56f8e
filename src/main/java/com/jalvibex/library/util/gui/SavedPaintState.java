/*
 * Takes a snapshot of a Paint's color, style and stroke width at construction, so that drawing
 * code can change them and then call restore to put those three back; no other Paint setting is
 * saved.
 */
package com.jalvibex.library.util.gui;

import android.graphics.Paint;

public class SavedPaintState {
    private final Paint paint;
    private final int originalColor;
    private final Paint.Style originalStyle;
    private final float originalStrokeWidth;

    public SavedPaintState(Paint paint) {
        this.paint = paint;
        originalColor = paint.getColor();
        originalStyle = paint.getStyle();
        originalStrokeWidth = paint.getStrokeWidth();
    }

    public void restore() {
        paint.setColor(originalColor);
        paint.setStyle(originalStyle);
        paint.setStrokeWidth(originalStrokeWidth);
    }
}
