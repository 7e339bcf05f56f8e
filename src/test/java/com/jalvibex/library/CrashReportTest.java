package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.library.crash.CrashHandler;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An uncaught exception is saved as a crash report and sent at the next launch; a crash whose
 * signature the server refused is dropped on the device after that.
 */
public class CrashReportTest extends LaunchedSdk {

    @Test
    public void uncaughtExceptionIsSentAtNextLaunch() throws Exception {
        Start.openExampleScreen();

        crashOnAThread();
        Jalvibex.relaunch();

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("crash", issue.getString("type"));
        // The default crash severity is Blocker.
        assertEquals(5, issue.getInt("severity"));
        assertEquals("java.lang.IllegalArgumentException", issue.getString("summary"));
        String crash = file(reports.get(0), "crash.json");
        assertTrue(crash, crash.contains("\"handled\":false"));

        // The server refuses this signature: the next crash with it is not even sent.
        server.ignoreCrashSignature(issue.getJSONArray("signatures").getString(0));
        crashOnAThread();
        Jalvibex.relaunch();
        Start.runFor(5000);
        assertEquals(1, server.reports().size());
        crashOnAThread();
        Jalvibex.relaunch();
        Start.runFor(5000);
        assertEquals(1, server.reports().size());
        assertEquals(2, server.issueRequests().size());

        // A second handler, made while the first is installed, still reports what is forwarded
        // to it.
        final List<CrashInfo> crashes = new ArrayList<>();
        CrashHandler second = new CrashHandler();
        second.setListener(crashes::add);

        second.forwardCrash(Thread.currentThread(), new IllegalStateException("forwarded"), false);

        assertEquals(1, crashes.size());
        assertEquals("java.lang.IllegalStateException", crashes.get(0).exception.name);
    }

    private static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalArgumentException("bad quantity");
            }
        });
        thread.start();
        thread.join();
        Start.runFor(500);
    }
}
