package com.jalvibex.library.task.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 14019 (unknown app token) marks the token invalid and nothing is sent with it.
 */
public class ServerErrorCodesTest extends LaunchedSdk {

    @BeforeClass
    public static void knowAnotherTokenOnly() {
        server.setKnownTokens("another-app-token");
    }

    @Test
    public void unknownAppTokenStopsSending() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Jalvibex.upload("Never sent", "", IssueSeverity.Medium);

        assertTrue(idleUntil(() -> SendBundleManager.getInstance().isInvalidAppToken(), 30000));
        assertTrue(SessionManager.getInstance().getSessionStore().getSession().result.isInvalid);
        idleUntil(() -> false, 3000);
        assertTrue(server.sessionRequests().size() >= 1);
        assertEquals(0, server.issueRequests().size());
    }
}
