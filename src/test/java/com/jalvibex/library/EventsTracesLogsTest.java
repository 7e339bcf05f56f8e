package com.jalvibex.library;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.stubs.ReportServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: custom events, traces and log messages, the activity lifecycle and the system traces reach
 * the report.
 */
public class EventsTracesLogsTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        // Events need no video; the screen recording has its own test.
        ExampleApp.extraOptions.put("VideoEnabled", false);
    }

    @Test
    public void recordedIntoTheReport() throws Exception {
        Start.openExampleScreen();
        // The first screen came up before the SDK started recording, as on a device; the next is recorded.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Start.runFor(500);

        HashMap<String, Object> params = new HashMap<>();
        params.put("level", 3);
        Jalvibex.event("level_started", params);
        Jalvibex.trace("score", 42);
        Jalvibex.log("checkout failed", JalvibexLogLevel.Error);
        Jalvibex.upload("Events", "With events", IssueSeverity.VeryLow);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        String userEvents = file(reports.get(0), "events.user.json");
        String userTraces = file(reports.get(0), "traces.user.json");
        String logs = file(reports.get(0), "logs.json");
        String systemEvents = file(reports.get(0), "events.system.json");
        String systemTraces = file(reports.get(0), "traces.system.json");
        assertTrue(userEvents, userEvents.contains("\"name\":\"level_started\",\"params\":{\"level\":3}"));
        assertTrue(userTraces, userTraces.contains("\"name\":\"score\"") && userTraces.contains("\"value\":42"));
        assertTrue(logs, logs.contains("\"message\":\"checkout failed\""));
        assertTrue(systemEvents, systemEvents.contains("\"name\":\"ActivityResumed\",\"params\":{\"name\":\"com.jalvibex.example.ExampleActivity\"}"));
        assertTrue(systemTraces, systemTraces.contains("\"disk_mem_free\",\"type\":\"number\",\"events\"")
                && systemTraces.contains("\"orientation\",\"type\":\"number\",\"events\""));

        // An instant app runs restricted: it has no battery or SD card figures.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        DeviceInfoProvider device = new DeviceInfoProvider();

        assertEquals(DeviceInfoProvider.BatteryState.Unplugged, device.getBatteryState(app));
        assertEquals(0f, device.getBatteryLevel(app), 0f);
        assertEquals(0, device.getAvailableExternalStorage());
        assertEquals(0, device.getTotalExternalStorage());
    }
}
