package com.jalvibex.library.task.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 14002 (session not found) drops the stored session; a new one is made and the report still
 * arrives.
 */
public class SessionExpiredTest extends LaunchedSdk {

    @Test
    public void reportIsSentWithANewSessionAfterTheOldOneExpired() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(idleUntil(() -> SessionManager.getInstance().getSessionStore().getSession() != null, 30000));
        String oldToken = SessionManager.getInstance().getSessionStore().getSession().result.access_token;
        server.expireSessions();

        Jalvibex.upload("After expiry", "", IssueSeverity.Medium);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals(2, server.issueRequests().size());
        assertEquals(oldToken, server.issueRequests().get(0).getString("access_token"));
        assertNotEquals(oldToken, reports.get(0).issue.getString("access_token"));
    }
}
