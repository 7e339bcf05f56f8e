package com.jalvibex.library.task.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 14002 (session not found) drops the stored session; a new one is made and the report still
 * arrives. Before that, session creation is reset from a background thread, and the first issue
 * call is answered 503, which is reported with the server's reason and retried.
 */
public class SessionExpiredTest extends LaunchedSdk {

    @BeforeClass
    public static void logErrors() {
        ExampleApp.extraOptions.put("debug", true);
    }

    @Test
    public void reportIsSentWithANewSessionAfterTheOldOneExpired() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(idleUntil(() -> accessToken() != null, 30000));

        // Capture's thread resets session creation twice before the main thread runs the starts
        // it posted.
        String firstToken = accessToken();
        Thread reset = new Thread(() -> {
            SendBundleManager.getInstance().resetCreateSession();
            SendBundleManager.getInstance().resetCreateSession();
        });
        reset.start();
        reset.join();
        assertTrue(idleUntil(() -> !firstToken.equals(accessToken()), 30000));

        String oldToken = accessToken();
        server.setUnavailable(true);
        Jalvibex.upload("After expiry", "", IssueSeverity.Medium);
        assertTrue(idleUntil(() -> loggedFailure("SendBundleManager", "Down for maintenance"), 30000));
        server.setUnavailable(false);
        server.expireSessions();

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals(2, server.issueRequests().size());
        assertEquals(oldToken, server.issueRequests().get(0).getString("access_token"));
        assertNotEquals(oldToken, reports.get(0).issue.getString("access_token"));
    }

    private static String accessToken() {
        return SessionManager.getInstance().getSessionStore().getSession() == null ? null
                : SessionManager.getInstance().getSessionStore().getSession().result.access_token;
    }
}
