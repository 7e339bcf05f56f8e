package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * With WifiOnlyUpload a report made on mobile data stays on the device; the manager of the next
 * launch, on Wi-Fi, restores it from the preferences and sends it.
 */
public class WifiOnlyNextLaunchTest extends LaunchedSdk {

    @BeforeClass
    public static void wifiOnly() {
        ExampleApp.extraOptions.put("WifiOnlyUpload", true);
    }

    @Test
    public void reportWaitsForWifiAndIsSentAtNextLaunch() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Jalvibex.upload("Kept for Wi-Fi", "", IssueSeverity.Medium);
        assertTrue(idleUntil(
                () -> SessionManager.getInstance().getSessionStore().getGenerationsToSend().size() == 1, 20000));
        idleUntil(() -> false, 3000);
        assertEquals(0, server.issueRequests().size());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The next launch's manager: a new process would build a fresh one that starts from the
        // stored generations.
        Constructor<SendBundleManager> constructor = SendBundleManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance().start("example-token");

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals("Kept for Wi-Fi", reports.get(0).issue.getString("summary"));
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
