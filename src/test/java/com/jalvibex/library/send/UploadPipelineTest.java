package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A report made while the server is down is kept and sent by a later retry once it is back.
 */
public class UploadPipelineTest extends LaunchedSdk {
    private static int port;

    @BeforeClass
    public static void takeServerDown() {
        port = server.port();
        server.stop();
    }

    @Test
    public void reportMadeWhileServerIsDownIsSentWhenItIsBack() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Jalvibex.upload("Made offline", "Sent later", IssueSeverity.High);
        assertTrue(idleUntil(() -> pendingGenerations() == 1, 20000));
        idleUntil(() -> false, 2000);
        assertEquals(1, pendingGenerations());

        server = ReportServer.start(port);
        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 90000);
        assertEquals(1, reports.size());
        assertEquals("Made offline", reports.get(0).issue.getString("summary"));
        assertTrue(idleUntil(() -> pendingGenerations() == 0, 20000));
    }

    private static int pendingGenerations() {
        return SessionManager.getInstance().getSessionStore().getGenerationsToSend() == null ? 0
                : SessionManager.getInstance().getSessionStore().getGenerationsToSend().size();
    }
}
