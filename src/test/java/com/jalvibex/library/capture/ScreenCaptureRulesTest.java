package com.jalvibex.library.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.stubs.ReportServer;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ScreenCaptureRulesTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
        ExampleApp.extraOptions.put("UseSdCard", false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ExampleApp.extraOptions.clear();
    }

    @Test
    public void recordingGoesOnAfterTheOpenFragmentLostItsEntry() throws Exception {
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);
        PersistentCompositeVideoInfo videoInfo = SessionManager.getInstance().getVideoInfo();
        idleUntilFragments(videoInfo, 1);

        // Entries go when their files are cleaned up; the fragment being written loses its own.
        videoInfo.clear();
        int keyFrameIntervalMs = SessionManager.getInstance().getVideoRecorder().getKeyFrameInterval() * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(keyFrameIntervalMs * 11 / 10));

        assertTrue(idleUntilFragments(videoInfo, 1));
    }

    private static boolean idleUntilFragments(PersistentCompositeVideoInfo videoInfo, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (videoInfo.getKeys().size() >= count) {
                return true;
            }
        }
        return false;
    }
}
