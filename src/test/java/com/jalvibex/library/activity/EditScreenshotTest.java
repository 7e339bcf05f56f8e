package com.jalvibex.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.view.DrawingView;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenshotTest extends LaunchedSdk {
    private Intent editRequest;

    @Test
    public void strokesOnTheScreenshotAreDroppedOrSavedIntoTheReport() throws Exception {
        // Robolectric's muxer writes raw samples, not MP4: zero samples keep the report's video
        // merge from parsing frame bytes as boxes; the screenshot is the encoder's last input
        openRecordedScreen((in, out) -> out.put(new byte[8]));
        idleUntil(() -> SessionManager.getInstance().getSessionStore().hasScreenshot(), 60000);
        Jalvibex.showReportDialog();
        Start.runFor(50);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SendBundleActivity report = Robolectric.buildActivity(SendBundleActivity.class, intent).setup().get();

        // draw, clear, draw again and leave: the changes are dropped
        EditScreenshotActivity editor = openEditor(report);
        DrawingView drawing = (DrawingView) editor.findViewById(R.id.drawingView);
        View done = editor.getActionBar().getCustomView().findViewById(R.id.positiveButton);
        Bitmap blank = render(drawing);
        stroke(editor, MotionEvent.ACTION_UP);
        assertEquals(1, drawing.getPaths().size());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertFalse(blank.sameAs(render(drawing)));
        int points = drawing.getPaths().get(0).pathData.points.size();
        // a resize, as on a layout change, keeps the stroke on screen
        int bottom = drawing.getBottom();
        drawing.layout(drawing.getLeft(), drawing.getTop(), drawing.getRight(), bottom + 1);
        drawing.layout(drawing.getLeft(), drawing.getTop(), drawing.getRight(), bottom);
        assertFalse(blank.sameAs(render(drawing)));

        editor.findViewById(R.id.clear).performClick();
        assertTrue(drawing.getPaths().isEmpty());
        assertEquals(View.INVISIBLE, done.getVisibility());
        assertTrue(blank.sameAs(render(drawing)));

        // a stroke cancelled mid-way, as when a scrolling parent takes the touch, leaves nothing
        stroke(editor, MotionEvent.ACTION_CANCEL);
        assertTrue(blank.sameAs(render(drawing)));
        stroke(editor, MotionEvent.ACTION_UP);
        assertEquals(points, drawing.getPaths().get(0).pathData.points.size());
        leave(editor, R.id.negativeButton);
        assertNull(EditScreenshotActivity.getResult(shadowOf(editor).getResultIntent()));

        // a red stroke kept on leaving reaches the report's screenshot
        editor = openEditor(report);
        editor.findViewById(R.id.red).performClick();
        stroke(editor, MotionEvent.ACTION_UP);
        leave(editor, R.id.positiveButton);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(report).receiveResult(editRequest, Activity.RESULT_OK, viaBinder(shadowOf(editor).getResultIntent()));
        report.getActionBar().getCustomView().findViewById(R.id.positiveButton).performClick();

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        byte[] png = reports.get(0).files.get("screenshot.png");
        assertNotNull(png);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        int red = editor.getResources().getColor(R.color.jalvibex_screenshot_label_red_color);
        boolean found = false;
        for (int y = 0; y < shot.getHeight() && !found; y++) {
            for (int x = 0; x < shot.getWidth() && !found; x++) {
                found = shot.getPixel(x, y) == red;
            }
        }
        assertTrue(found);
    }

    private EditScreenshotActivity openEditor(SendBundleActivity report) {
        report.findViewById(R.id.editScreenshot).performClick();
        editRequest = shadowOf(report).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditScreenshotActivity.class, viaBinder(editRequest)).setup().get();
    }

    /**
     * Intents between activities are parcelled on a device; Robolectric hands the same objects on.
     */
    private static Intent viaBinder(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(EditScreenshotActivity.class.getClassLoader());
        return copy;
    }

    /**
     * Drags across the middle of the drawing, as a finger on the image container does, and ends
     * with the given action.
     */
    private static void stroke(EditScreenshotActivity editor, int endAction) {
        ViewGroup container = (ViewGroup) editor.findViewById(R.id.imageContainer);
        View drawing = editor.findViewById(R.id.drawingView);
        int[] origin = new int[2];
        int[] at = new int[2];
        container.getLocationInWindow(origin);
        drawing.getLocationInWindow(at);
        float x = at[0] - origin[0] + drawing.getWidth() / 4f;
        float y = at[1] - origin[1] + drawing.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, x + i * drawing.getWidth() / 20f, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, endAction, x + drawing.getWidth() / 2f, y, 0));
    }

    /**
     * Back with changes asks whether to keep them; the dialog's button decides.
     */
    private static void leave(EditScreenshotActivity editor, int button) {
        editor.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(editor.isFinishing());
        dialog.findViewById(button).performClick();
        assertTrue(editor.isFinishing());
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
