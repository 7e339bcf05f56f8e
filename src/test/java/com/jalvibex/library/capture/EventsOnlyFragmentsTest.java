package com.jalvibex.library.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.VideoInfoItem;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsOnlyFragmentsTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        ExampleApp.extraOptions.put("VideoEnabled", false);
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
