package com.jalvibex.library.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.Size;
import com.jalvibex.stubs.ReportServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRecordingTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
        // Keeps the SDK from asking for the storage permission before recording.
        ExampleApp.extraOptions.put("UseSdCard", false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ExampleApp.extraOptions.clear();
    }

    @Test
    public void framesDrawnFromViewsAreEncodedIntoListedFragments() throws Exception {
        // Robolectric reports no free space unless told; the SDK records no video below 50 MiB.
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        // Robolectric's codec passes the YUV input through and its muxer writes each sample as it
        // comes, so a fragment file holds the frames the encoder was given.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // As on a device, what the launch posted runs before the first activity comes up.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);

        Size size = SessionManager.getInstance().getVideoRecorder().getCurrentSize();
        int lumaBytes = size.getWidth() * size.getHeight();
        int frameBytes = lumaBytes * 3 / 2;
        boolean drawnFrame = false;
        for (long end = System.currentTimeMillis() + 10000; !drawnFrame && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Map.Entry<String, VideoInfoItem> entry : SessionManager.getInstance().getVideoInfo().getEntries()) {
                File fragment = new File(entry.getKey());
                if (!entry.getValue().HasVideo || fragment.length() < frameBytes) {
                    continue;
                }
                // A frame drawn from the views has luma that varies; the blank first frame has not.
                byte[] frames = Files.readAllBytes(fragment.toPath());
                for (int f = 0; f + frameBytes <= frames.length && !drawnFrame; f += frameBytes) {
                    for (int i = f + 1; i < f + lumaBytes && !drawnFrame; i++) {
                        drawnFrame = frames[i] != frames[f];
                    }
                }
            }
        }
        assertTrue(drawnFrame);

        // The last encoded frame is the screenshot; a caller recycling it gets a fresh one next.
        Bitmap screenshot = SessionManager.getInstance().getScreenshot();
        screenshot.recycle();
        assertFalse(SessionManager.getInstance().getScreenshot().isRecycled());
    }
}
