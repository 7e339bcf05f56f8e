package com.jalvibex.library.hiding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.stubs.ReportServer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecureAreasMaskingTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
        // keeps the SDK from asking for the storage permission before recording
        ExampleApp.extraOptions.put("UseSdCard", false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ExampleApp.extraOptions.clear();
    }

    @Test
    public void secureViewsRectanglesAndWindowsArePaintedOverInReportScreenshots() throws Exception {
        // Robolectric reports no free disk space unless told
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        // Robolectric's muxer writes raw samples, not MP4: zero samples keep the report's video
        // merge from parsing frame bytes as boxes; the screenshot is the encoder's last input
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(new byte[8])));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);
        ExampleActivity activity = controller.get();
        SdkPreferences store = SessionManager.getInstance().getSessionStore();
        LinearLayout layout = (LinearLayout) activity.button.getParent();
        block(layout, Color.RED);
        View secure = block(layout, Color.GREEN);
        View underRectangle = block(layout, Color.BLUE);
        runFor(200);

        Jalvibex.addSecureView(secure);
        int[] at = new int[2];
        underRectangle.getLocationOnScreen(at);
        Jalvibex.addSecureRectangle(new Rect(at[0], at[1], at[0] + underRectangle.getWidth(), at[1] + underRectangle.getHeight()));
        // two more frames recorded with the secure areas known
        for (int frame = 0; frame < 2; frame++) {
            store.setHaveScreenshot(false);
            runUntil(store::hasScreenshot);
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
        runUntil(() -> !store.hasScreenshot());
        Jalvibex.upload("Secure window", "Hidden whole", IssueSeverity.Medium);
        shot = screenshot(2);
        assertTrue(shot == null || count(shot, Color.RED) == 0);
    }

    private static View block(LinearLayout layout, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        return view;
    }

    private static Bitmap screenshot(int reports) throws InterruptedException {
        runUntil(() -> server.reports().size() >= reports);
        List<ReportServer.Report> all = server.reports();
        assertEquals(reports, all.size());
        byte[] png = all.get(reports - 1).files.get("screenshot.png");
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int count(Bitmap bitmap, int color) {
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

    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < 60000 && !condition.getAsBoolean(); t += 50) {
            runFor(50);
        }
    }

    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
