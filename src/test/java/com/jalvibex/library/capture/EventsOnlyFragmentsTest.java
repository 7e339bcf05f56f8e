package com.jalvibex.library.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.stubs.ReportServer;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class EventsOnlyFragmentsTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
        ExampleApp.extraOptions.put("UseSdCard", false);
        ExampleApp.extraOptions.put("VideoEnabled", false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ExampleApp.extraOptions.clear();
    }

    @Test
    public void withoutVideoTheEventsStillGoIntoListedFragments() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExampleActivity.class).setup();

        boolean eventsFragment = false;
        for (long end = System.currentTimeMillis() + 10000; !eventsFragment && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Map.Entry<String, VideoInfoItem> entry : SessionManager.getInstance().getVideoInfo().getEntries()) {
                eventsFragment |= !entry.getValue().HasVideo && new File(entry.getKey()).exists();
            }
        }
        assertTrue(eventsFragment);
    }
}
