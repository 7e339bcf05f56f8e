package com.jalvibex.library.task.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendTestSupport;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 14002 (session not found) drops the stored session; a new one is made and the report still
 * arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SessionExpiredTest {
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
    public void reportIsSentWithANewSessionAfterTheOldOneExpired() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(SendTestSupport.idleUntil(() -> SessionManager.getInstance().getSessionStore().getSession() != null, 30000));
        String oldToken = SessionManager.getInstance().getSessionStore().getSession().result.access_token;
        server.expireSessions();

        Jalvibex.upload("After expiry", "", IssueSeverity.Medium);

        List<ReportServer.Report> reports = SendTestSupport.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals(2, server.issueRequests().size());
        assertEquals(oldToken, server.issueRequests().get(0).getString("access_token"));
        assertNotEquals(oldToken, reports.get(0).issue.getString("access_token"));
    }
}
