package com.jalvibex.library.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.Jalvibex;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ExampleApp.extraOptions.put("debug", true);
        // Keeps the SDK from asking for the storage permission before recording.
        ExampleApp.extraOptions.put("UseSdCard", false);
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void framesDrawnFromViewsAreEncodedIntoListedFragments() throws Exception {
        // Robolectric's codec passes the YUV input through and its muxer writes samples as they
        // come, so a fragment file holds the frames the encoder was given.
        // Robolectric reports no free space unless told; the SDK records no video below 50 MiB.
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        System.out.println("DBG ext=" + SessionManager.getInstance().getReportConfig().isExternalStorageEnabled() + " disk=" + SessionManager.getInstance().getDiskMemoryLevel() + " opts=" + ExampleApp.extraOptions);
        // As on a device, what the launch posted runs before the first activity comes up.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("DBG ext=" + SessionManager.getInstance().getReportConfig().isExternalStorageEnabled() + " disk=" + SessionManager.getInstance().getDiskMemoryLevel() + " type=" + SessionManager.getInstance().getVideoRecordingType2());
        runFor(3000);

        Jalvibex.stop();
        runFor(500);

        Size size = SessionManager.getInstance().getVideoRecorder().getCurrentSize();
        int frameBytes = size.getWidth() * size.getHeight() * 3 / 2;
        File fragment = null;
        for (Map.Entry<String, VideoInfoItem> entry : SessionManager.getInstance().getVideoInfo().getEntries()) {
            if (entry.getValue().HasVideo && entry.getValue().DurationMs != null && new File(entry.getKey()).length() >= frameBytes) {
                fragment = new File(entry.getKey());
            }
        }
        for (Map.Entry<String, VideoInfoItem> e : SessionManager.getInstance().getVideoInfo().getEntries()) System.out.println("DBG " + e.getKey() + " " + e.getValue().toJsonObject() + " len=" + new File(e.getKey()).length() + " frame=" + frameBytes);
        assertNotNull("no closed fragment with frames in the video info", fragment);
        assertTrue(fragment.length() % frameBytes == 0);

        // The luma plane of the first frame shows the drawn views, not one flat colour.
        byte[] frame = Files.readAllBytes(fragment.toPath());
        boolean varies = false;
        for (int i = 1; i < size.getWidth() * size.getHeight() && !varies; i++) {
            varies = frame[i] != frame[0];
        }
        assertTrue(varies);
    }

    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
