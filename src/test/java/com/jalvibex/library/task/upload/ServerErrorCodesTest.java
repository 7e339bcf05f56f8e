package com.jalvibex.library.task.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.send.SendTestSupport;
import com.jalvibex.stubs.ReportServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 14019 (unknown app token) marks the token invalid and nothing is sent with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ServerErrorCodesTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        server.setKnownTokens("another-app-token");
        System.setProperty("jalvibex.endpoint", server.endpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void unknownAppTokenStopsSending() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Jalvibex.upload("Never sent", "", IssueSeverity.Medium);

        assertTrue(SendTestSupport.idleUntil(() -> SendBundleManager.getInstance().isInvalidAppToken(), 30000));
        assertTrue(SessionManager.getInstance().getSessionStore().getSession().result.isInvalid);
        SendTestSupport.idleUntil(() -> false, 3000);
        assertTrue(server.sessionRequests().size() >= 1);
        assertEquals(0, server.issueRequests().size());
    }
}
