package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.stubs.ReportServer;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A report made while the server is down is kept and sent by a later retry once it is back, and
 * its files are removed then. The server first comes back answering 503, which is reported.
 */
public class UploadPipelineTest extends LaunchedSdk {
    private static int port;

    @BeforeClass
    public static void takeServerDown() {
        ExampleApp.extraOptions.put("debug", true);
        port = server.port();
        server.stop();
    }

    @Test
    public void reportMadeWhileServerIsDownIsSentWhenItIsBack() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // An app in use for long: its reports have counted the generation past 999.
        ResourceStore store = SessionManager.getInstance().getMediaStore();
        while (store.getGeneration() < 1000) {
            store.increaseGeneration();
        }
        int generation = store.getGeneration();

        Jalvibex.upload("Made offline", "Sent later", IssueSeverity.High);
        assertTrue(idleUntil(() -> pendingGenerations() == 1, 20000));
        idleUntil(() -> false, 2000);
        assertEquals(1, pendingGenerations());

        server = ReportServer.start(port);
        server.setUnavailable(true);
        assertTrue(idleUntil(() -> loggedFailure("CreateSessionTask", "503"), 60000));
        server.setUnavailable(false);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 90000);
        assertEquals(1, reports.size());
        assertEquals("Made offline", reports.get(0).issue.getString("summary"));
        assertTrue(idleUntil(() -> pendingGenerations() == 0, 20000));
        // The folder that the report's files went to is removed once it was sent.
        assertFalse(new File(store.getBundleZipPath(generation, StorageType.Internal)).getParentFile().exists());
    }

    private static int pendingGenerations() {
        return SessionManager.getInstance().getSessionStore().getGenerationsToSend() == null ? 0
                : SessionManager.getInstance().getSessionStore().getGenerationsToSend().size();
    }
}
