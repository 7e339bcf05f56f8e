package com.jalvibex.library;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pause and resume switch the recording, isResumed tells which, and the report's capture
 * trace shows the pause.
 */
public class PauseResumeTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        // The recorded events and traces need no video; the screen recording has its own test.
        ExampleApp.extraOptions.put("VideoEnabled", false);
    }

    @Test
    public void pauseAndResume() throws Exception {
        Start.openExampleScreen();
        assertTrue(Jalvibex.isResumed());

        Jalvibex.pause();
        assertFalse(Jalvibex.isResumed());
        Start.runFor(300);
        Jalvibex.resume();
        assertTrue(Jalvibex.isResumed());
        Start.runFor(300);
        Jalvibex.upload("Paused once", "", IssueSeverity.Medium);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        String traces = file(reports.get(0), "traces.system.json");
        String capture = traces.substring(traces.indexOf("\"name\":\"capture\""));
        capture = capture.substring(0, capture.indexOf("]"));
        assertTrue(capture, capture.indexOf("\"paused\"") > 0 && capture.lastIndexOf("\"active\"") > capture.indexOf("\"paused\""));
    }
}
