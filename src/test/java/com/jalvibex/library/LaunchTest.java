package com.jalvibex.library;

import android.app.Application;
import android.os.Bundle;

import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's launch creates a server session and starts recording; after stop the SDK sends nothing, and relaunch
 * brings it back with the same token and reads the build named in the manifest.
 */
public class LaunchTest extends LaunchedSdk {

    @Test
    public void launchStopRelaunch() throws Exception {
        Start.openExampleScreen();
        // The launch from Application.onCreate starts recording on the first activity.
        assertFalse(SessionManager.getInstance().getVideoInfo().getKeys().isEmpty());
        assertEquals("example-token", server.sessionRequests().get(0).getString("app_token"));

        Jalvibex.stop();
        Start.runFor(500);
        Jalvibex.upload("While stopped", "", IssueSeverity.High);

        // The app's manifest names its build; launch reads it.
        Bundle metaData = new Bundle();
        metaData.putString("com.jalvibex.android.BUILD_UUID", "build-42");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Jalvibex.relaunch();
        Start.runFor(1000);
        assertEquals("build-42", SessionManager.getInstance().getUuid());
        Jalvibex.upload("After relaunch", "", IssueSeverity.High);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        Start.runFor(2000);
        assertEquals(1, server.reports().size());
        assertEquals("After relaunch", reports.get(0).issue.getString("summary"));
        assertEquals("example-token", reports.get(0).issue.getString("app_token"));
    }
}
