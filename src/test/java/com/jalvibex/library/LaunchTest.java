package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * J1: the app's launch creates a server session; after stop the SDK sends nothing, and relaunch
 * brings it back with the same token.
 */
public class LaunchTest extends LaunchedSdk {

    @Test
    public void launchStopRelaunch() throws Exception {
        Start.openExampleScreen();
        assertEquals("example-token", server.sessionRequests().get(0).getString("app_token"));

        Jalvibex.stop();
        Start.runFor(500);
        Jalvibex.upload("While stopped", "", IssueSeverity.High);

        Jalvibex.relaunch();
        Start.runFor(1000);
        Jalvibex.upload("After relaunch", "", IssueSeverity.High);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        Start.runFor(2000);
        assertEquals(1, server.reports().size());
        assertEquals("After relaunch", reports.get(0).issue.getString("summary"));
        assertEquals("example-token", reports.get(0).issue.getString("app_token"));
    }
}
