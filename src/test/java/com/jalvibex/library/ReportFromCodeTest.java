package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendTestSupport;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ReportFromCodeTest {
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
    public void uploadDeliversIssueAndBundle() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Jalvibex.setEmail("tester@example.com");

        Jalvibex.upload("Save fails", "Tapping save shows nothing", IssueSeverity.Critical);

        List<ReportServer.Report> reports = SendTestSupport.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("bug", issue.getString("type"));
        assertEquals("Save fails", issue.getString("summary"));
        assertEquals("Tapping save shows nothing", issue.getString("description"));
        assertEquals(4, issue.getInt("severity"));
        assertEquals("tester@example.com", issue.getString("email"));
        assertEquals("example-token", issue.getString("app_token"));
        assertTrue(issue.getLong("bundle_size") > 0);
        JSONObject manifest = new JSONObject(new String(reports.get(0).files.get("manifest.json"), "UTF-8"));
        assertEquals(1, manifest.getInt("version"));
        assertTrue(reports.get(0).files.containsKey("events.user.json"));
    }
}
