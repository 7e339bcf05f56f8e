package com.jalvibex.library;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.stubs.ReportServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J8: custom events, traces and log messages, the activity lifecycle and the system traces reach
 * the report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class EventsTracesLogsTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void recordedIntoTheReport() throws Exception {
        Start.openExampleScreen();

        HashMap<String, Object> params = new HashMap<>();
        params.put("level", 3);
        Jalvibex.event("level_started", params);
        Jalvibex.trace("score", 42);
        Jalvibex.log("checkout failed", JalvibexLogLevel.Error);
        Jalvibex.upload("Events", "With events", IssueSeverity.VeryLow);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        String userEvents = text(reports.get(0), "events.user.json");
        String userTraces = text(reports.get(0), "traces.user.json");
        String logs = text(reports.get(0), "logs.json");
        String systemEvents = text(reports.get(0), "events.system.json");
        String systemTraces = text(reports.get(0), "traces.system.json");
        System.out.println(userEvents + "\n" + userTraces + "\n" + logs + "\n" + systemEvents + "\n" + systemTraces + "\n" + text(reports.get(0), "internal.logs.json"));
        assertTrue(userEvents, userEvents.contains("level_started"));
        assertTrue(userTraces, userTraces.contains("score") && userTraces.contains("42"));
        assertTrue(logs, logs.contains("checkout failed"));
        assertTrue(systemEvents, systemEvents.contains("ExampleActivity"));
        assertTrue(systemTraces, systemTraces.contains("ram_mem_system_free") && systemTraces.contains("orientation"));
    }

    private static String text(ReportServer.Report report, String name) {
        byte[] data = report.files.get(name);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
