/*
 * Custom view for finger drawing that smooths touch input into quadratic curves and keeps every
 * finished stroke as a ColoredPath. Touches arrive either directly through onTouchEvent or, once a
 * touch container is set, through a listener on that container whose coordinates are shifted by
 * the view's offset inside it. Each stroke goes beginStroke, continueStroke, finishStroke;
 * finishing paints it into an offscreen bitmap, appends it to paths and notifies the Listener.
 * draw shows that bitmap with the in-progress stroke on top, and onSizeChanged rebuilds the bitmap
 * and replays the stored strokes.
 */
package com.jalvibex.library.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.gui.SavedPaintState;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"MagicNumber", "ReturnOfCollectionOrArrayField", "ParameterHidesMemberVariable", "UnusedDeclaration"})
public class DrawingView extends View {

    private static final String TAG = DrawingView.class.getSimpleName();

    // Six density-independent pixels converted to physical pixels for the current screen.
    public static int getStrokeWidth(final Context context) {
        return ViewUtils.dipsToPixels(context, 6);
    }

    // Shared stroke paint: opaque red by default, round joins and caps so smoothed segments meet
    // without corners.
    public static Paint createPaint(final Context context) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DrawingView.getStrokeWidth(context));
        return paint;
    }

    // Called from finishStroke after the stroke is painted into the bitmap and added to paths.
    public interface Listener {
        /**
         * Invoked when a stroke has finished being drawn
         */
        void onStrokeFinished();
    }

    // Finished strokes in drawing order; getPaths returns this live list, so changes made by
    // callers show up on the next redraw.
    private ArrayList<ColoredPath> paths = new ArrayList<ColoredPath>();
    // Bitmap and canvas stay null until onSizeChanged receives a non-zero size.
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    // Used only to blit the bitmap; its alpha is 0xFF, so the bitmap is drawn fully opaque.
    private Paint previewPaint;

    private Listener listener;

    // Points of the stroke being drawn; replaced by a fresh instance after finishing or
    // cancelling, so each stored ColoredPath owns its own data.
    private PathData currentPath;

    private float lastX, lastY;
    // Minimum movement on either axis, 2 dp in pixels, before a move adds a segment.
    private float touchSlop;

    // Used only on the container route: true once an in-bounds event has been handled.
    private boolean pathStarted;

    private ViewGroup touchContainer;
    // This view's top-left in the touch container's coordinates.
    private final Point containerOffset = new Point();

    // Set when setPaths runs before a canvas exists; onSizeChanged performs the deferred redraw.
    private boolean pendingRedraw;

    @TargetApi(21)
    public DrawingView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init();
    }

    public DrawingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public DrawingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public DrawingView(final Context c) {
        super(c);
        this.init();
    }

    // Shared by every constructor; path holds the native Path of the stroke in progress.
    private void init() {
        this.paint = DrawingView.createPaint(this.getContext());
        this.currentPath = new PathData();
        this.path = new Path();
        this.previewPaint = new Paint();
        this.previewPaint.setColor(0xFF00FF00);

        this.touchSlop = ViewUtils.dipsToPixels(this.getContext(), 2);
    }

    // Moves input to the given container. The previous container's touch listener is set to null,
    // removing whatever listener it had. The offset is computed now only if this view is already
    // laid out; otherwise onSizeChanged computes it.
    public void setTouchContainer(final ViewGroup touchContainer) {
        if (touchContainer == this.touchContainer) {
            return;
        }

        if (this.touchContainer != null) {
            this.touchContainer.setOnTouchListener(null);
        }

        this.touchContainer = touchContainer;

        if (this.touchContainer == null) {
            return;
        }

        this.touchContainer.setOnTouchListener(this.touchListener);

        if (ViewUtils.isLaidOutSafe(this, true)) {
            this.updateContainerOffset();
        }
    }

    public void setPaintColor(final int paintColor) {
        this.paint.setColor(paintColor);
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public ArrayList<ColoredPath> getPaths() {
        return this.paths;
    }

    // The list is adopted rather than copied; null becomes a new empty list.
    public void setPaths(final ArrayList<ColoredPath> paths) {
        this.paths = paths == null ? new ArrayList<ColoredPath>() : paths;
        if (this.canvas != null && this.paint != null) {
            this.redrawPaths(this.paths);
        } else {
            this.pendingRedraw = true;
        }
    }

    // Erases stored strokes and the bitmap; a stroke still in progress is left in path and
    // currentPath.
    public void clear() {
        this.paths.clear();
        if (this.canvas != null) {
            this.canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
        } else {
            JalvibexLogger.logWarning(TAG, "clear(): mCanvas is null");
        }
        this.invalidate();
    }

    private Path path;

    @Override
    public void draw(final Canvas canvas) {
        // Completed strokes come from the bitmap; the unfinished stroke is drawn straight from
        // path on each frame until finishStroke commits it.
        super.draw(canvas);

        canvas.drawBitmap(this.bitmap, 0, 0, this.previewPaint);
        ViewUtils.drawPath(this.path, this.currentPath.points, canvas, this.paint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // With a container set, its listener does the drawing, so direct touches get default View
        // handling.
        if (this.touchContainer != null) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        this.handleAction(event.getActionMasked(), x, y);

        return true;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmap.createBitmap rejects zero or negative dimensions.
        if (w <= 0 || h <= 0) {
            return;
        }

        this.updateContainerOffset();

        // Each resize starts from a blank bitmap; existing strokes, or those set before a bitmap
        // existed, are replayed onto it.
        this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);

        // Redraws when setPaths was deferred or when strokes survive a resize, since the new
        // bitmap starts empty.
        if (this.pendingRedraw || !this.paths.isEmpty()) {
            this.redrawPaths(this.paths);
            this.pendingRedraw = false;
        }
    }

    // Dispatches a touch action that is already in view coordinates; other action types are
    // ignored.
    private void handleAction(final int actionMasked, final float x, final float y) {
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                this.beginStroke(x, y);
                this.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                this.continueStroke(x, y);
                this.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                this.finishStroke();
                this.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // a cancelled gesture drops its partial stroke
                this.path.reset();
                this.currentPath = new PathData();
                this.invalidate();
                break;
        }
    }

    // Walks from this view up through its parents, summing each view's left and top until the
    // container is reached. For a view at (10, 20) inside a frame at (5, 5) inside the container,
    // the offset is (15, 25). If a parent is not a View, the walk stops and the sum so far is
    // kept.
    private void updateContainerOffset() {
        if (this.touchContainer == null) {
            return;
        }

        this.containerOffset.set(0, 0);

        View current = this;
        while (current != this.touchContainer) {
            this.containerOffset.x += current.getLeft();
            this.containerOffset.y += current.getTop();

            if (!(current.getParent() instanceof View)) {
                break;
            }

            current = (View) current.getParent();
        }
    }

    private void beginStroke(final float x, final float y) {
        this.path.moveTo(x, y);
        this.currentPath.points.add(new PointF(x, y));
        // Records the view size so PathData can later rescale the stroke to another width.
        this.currentPath.setSize(this.getWidth(), this.getHeight());

        this.lastX = x;
        this.lastY = y;
    }

    // Midpoint smoothing: the curve ends halfway to the new touch and uses the previous touch as
    // control point. With last (0, 0), touch (4, 0) and a 2 px slop, dx = 4 passes, a curve to (2,
    // 0) is added and last becomes (4, 0). Moves under the slop on both axes are dropped without
    // updating last.
    private void continueStroke(final float x, final float y) {
        final float dx = Math.abs(x - this.lastX);
        final float dy = Math.abs(y - this.lastY);

        if (dx >= this.touchSlop || dy >= this.touchSlop) {
            final float cx = (x + this.lastX) / 2;
            final float cy = (y + this.lastY) / 2;

            this.path.quadTo(this.lastX, this.lastY, cx, cy);
            this.currentPath.points.add(new PointF(cx, cy));

            this.lastX = x;
            this.lastY = y;
        }
    }

    // Draws a final line to the last raw touch and stores that point unless it equals the last
    // stored one; a tap with no moves leaves a single point. The stroke is painted into the bitmap
    // and saved with the paint's current color, then path and currentPath are reset for the next
    // stroke.
    private void finishStroke() {
        this.path.lineTo(this.lastX, this.lastY);

        if (this.currentPath.points.size() == 0) {
            this.currentPath.points.add(new PointF(this.lastX, this.lastY));
        } else {
            final PointF lastPoint = this.currentPath.points.get(this.currentPath.points.size() - 1);
            if (lastPoint.x != this.lastX || lastPoint.y != this.lastY) {
                this.currentPath.points.add(new PointF(this.lastX, this.lastY));
            }
        }

        ViewUtils.drawPath(this.path, this.currentPath.points, this.canvas, this.paint);

        this.paths.add(new ColoredPath(this.currentPath, this.paint.getColor()));

        if (this.listener != null) {
            this.listener.onStrokeFinished();
        }

        this.path.reset();
        this.currentPath = new PathData();
    }

    // Called only for events outside the view's bounds. An outside move ends a started, non-empty
    // stroke and clears pathStarted; other outside events change nothing.
    private void handleStrokeEnd(final boolean inMotion) {
        if (!inMotion) {
            return;
        }

        if (this.pathStarted && !this.path.isEmpty()) {
            this.finishStroke();
            this.invalidate();
        }

        this.pathStarted = false;
    }

    // Clears the bitmap and repaints every stored stroke with its own color, rebuilding each Path
    // from its points at scale 1.
    private void redrawPaths(final List<ColoredPath> paths) {
        final SavedPaintState savedPaint = new SavedPaintState(this.paint);

        this.canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);

        for (final ColoredPath path : paths) {
            // Changes the shared paint's color per stroke; the state saved before the loop
            // restores it afterwards.
            this.paint.setColor(path.color);
            ViewUtils.drawPath(path.pathData.toPath(), path.pathData.points, this.canvas, this.paint);
        }

        // put the paint back the way it was before the colors were changed
        savedPaint.restore();
    }

    private boolean isInside(final float x, final float y) {
        // Half-open bounds in container coordinates: x from offset.x up to but excluding offset.x
        // + width.
        return x >= this.containerOffset.x && x < this.containerOffset.x + this.getWidth() &&
                y >= this.containerOffset.y && y < this.containerOffset.y + this.getHeight();
    }

    // Container route: outside events may end a stroke, inside events are shifted into view
    // coordinates. A move arriving before any in-bounds event starts a new stroke at that point,
    // so sliding a finger into the view begins drawing there. Every in-bounds event sets
    // pathStarted, so later moves continue the stroke.
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            boolean inMotion = event.getActionMasked() == MotionEvent.ACTION_MOVE;

            if (!DrawingView.this.isInside(x, y)) {
                DrawingView.this.handleStrokeEnd(inMotion);
                return true;
            }

            x -= DrawingView.this.containerOffset.x;
            y -= DrawingView.this.containerOffset.y;

            if (DrawingView.this.pathStarted || !inMotion) {
                DrawingView.this.handleAction(event.getActionMasked(), x, y);
            } else {
                DrawingView.this.beginStroke(x, y);
                DrawingView.this.invalidate();
            }

            DrawingView.this.pathStarted = true;
            return true;
        }
    };
}
