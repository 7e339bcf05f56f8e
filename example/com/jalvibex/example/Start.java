package com.jalvibex.example;

import android.os.Looper;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the example host app under Robolectric, launches the SDK against the local
 * report server stand-in, sends one report from code and prints what reached the server.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Demo.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "Start finished: one report reached the server." : "Start failed.");
        // Robolectric's main thread is not a daemon, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs the main looper while waiting, since the SDK posts its work to the main thread, until
     * the server holds count reports or the time is up.
     */
    public static List<ReportServer.Report> awaitReports(ReportServer server, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        List<ReportServer.Report> reports = server.reports();
        while (reports.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            reports = server.awaitReports(count, 50);
        }
        return reports;
    }

    /**
     * Opens the example screen as a device would: the activity comes up before the work the app
     * posted while it was created runs, then the app runs until the SDK records (its first
     * fragment is open) and a second more.
     */
    public static ExampleActivity openExampleScreen() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && SessionManager.getInstance().getVideoInfo().getKeys().isEmpty(); ) {
            runFor(100);
        }
        runFor(1000);
        return activity;
    }

    /**
     * Lets the app run for a while: the main looper's clock moves on with the real one.
     */
    public static void runFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = ExampleApp.class)
    public static class Demo {
        private static ReportServer server;

        @BeforeClass
        public static void startServer() {
            server = ReportServer.start();
            System.setProperty("jalvibex.endpoint", server.endpoint());
            System.out.println("Report server stand-in at " + server.endpoint());
        }

        @AfterClass
        public static void stopServer() {
            server.stop();
        }

        @Test
        public void oneReportArrives() throws InterruptedException {
            openExampleScreen();

            Jalvibex.event("example_event");
            Jalvibex.log("Hello from the example app");
            Jalvibex.upload("Example report", "Sent by the example host app", IssueSeverity.Medium);

            List<ReportServer.Report> reports = awaitReports(server, 1, 60000);
            System.out.println("Sessions created: " + server.sessionRequests().size());
            Assert.assertEquals(1, reports.size());
            ReportServer.Report report = reports.get(0);
            System.out.println("Report arrived: " + report.issue);
            System.out.println("Bundle files: " + report.files.keySet());
            System.out.println("Events: " + new String(report.files.get("events.user.json"), StandardCharsets.UTF_8));
            System.out.println("Logs: " + new String(report.files.get("logs.json"), StandardCharsets.UTF_8));
        }
    }
}
