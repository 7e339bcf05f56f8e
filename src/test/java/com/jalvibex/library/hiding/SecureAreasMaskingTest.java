package com.jalvibex.library.hiding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecureAreasMaskingTest extends LaunchedSdk {

    @Test
    public void secureViewsRectanglesAndWindowsArePaintedOverInReportScreenshots() throws Exception {
        // Robolectric's muxer writes raw samples, not MP4: zero samples keep the report's video
        // merge from parsing frame bytes as boxes; the screenshot is the encoder's last input
        ActivityController<ExampleActivity> controller = openRecordedScreen((in, out) -> out.put(new byte[8]));
        ExampleActivity activity = controller.get();
        SdkPreferences store = SessionManager.getInstance().getSessionStore();
        addBlocksHidingGreenAndBlue(activity, 200);
        // two more frames recorded with the secure areas known
        for (int frame = 0; frame < 2; frame++) {
            store.setHaveScreenshot(false);
            idleUntil(store::hasScreenshot, 60000);
        }
        Jalvibex.upload("Masked", "Secure areas", IssueSeverity.Medium);
        Bitmap shot = screenshot(1);
        assertTrue(count(shot, Color.RED) > 100);
        assertEquals(0, count(shot, Color.GREEN));
        assertEquals(0, count(shot, Color.BLUE));

        // a FLAG_SECURE window shows nothing of itself
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        controller.pause().resume();
        // its frames are placeholders, which drop the saved screenshot
        idleUntil(() -> !store.hasScreenshot(), 60000);
        Jalvibex.upload("Secure window", "Hidden whole", IssueSeverity.Medium);
        shot = screenshot(2);
        assertTrue(shot == null || count(shot, Color.RED) == 0);
    }

    /**
     * Adds a red, a green and a blue block to the screen, lets them be laid out for that long, then
     * makes the green one a secure view and puts a secure rectangle over the blue one.
     */
    static void addBlocksHidingGreenAndBlue(ExampleActivity activity, long layoutMs) throws InterruptedException {
        LinearLayout layout = (LinearLayout) activity.button.getParent();
        block(layout, Color.RED);
        View secure = block(layout, Color.GREEN);
        View underRectangle = block(layout, Color.BLUE);
        Start.runFor(layoutMs);

        Jalvibex.addSecureView(secure);
        int[] at = new int[2];
        underRectangle.getLocationOnScreen(at);
        Jalvibex.addSecureRectangle(new Rect(at[0], at[1], at[0] + underRectangle.getWidth(), at[1] + underRectangle.getHeight()));
    }

    private static View block(LinearLayout layout, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        return view;
    }

    private static Bitmap screenshot(int reports) throws InterruptedException {
        List<ReportServer.Report> all = Start.awaitReports(server, reports, 60000);
        assertEquals(reports, all.size());
        byte[] png = all.get(reports - 1).files.get("screenshot.png");
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    static int count(Bitmap bitmap, int color) {
        int result = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    result++;
                }
            }
        }
        return result;
    }
}
