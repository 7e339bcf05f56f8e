package com.jalvibex.library;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.stubs.ReportServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the example host app, which launches the SDK against the report
 * server stand-in started here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class LaunchedSdk {
    protected static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ExampleApp.extraOptions.clear();
    }

    protected static String file(ReportServer.Report report, String name) {
        byte[] data = report.files.get(name);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Lets the app run, its main looper's clock moving on with the real one, until the condition
     * holds or the time is up; tells whether it held.
     */
    protected static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Start.runFor(20);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Tells whether a failure whose message holds the text was logged under the tag. */
    protected static boolean loggedFailure(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item ->
                item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text));
    }

    /**
     * Opens the example screen with the screen recorded through Robolectric's encoder, which runs
     * the given codec over each frame.
     */
    protected static ActivityController<ExampleActivity> openRecordedScreen(ShadowMediaCodec.CodecConfig.Codec codec) {
        // The SDK records no video below 50 MiB of free disk space.
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, codec));
        // As on a device, the first activity comes up before what the launch posted runs.
        return Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);
    }
}
