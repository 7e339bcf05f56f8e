package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.R;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReportScreenTest extends LaunchedSdk {

    @BeforeClass
    public static void prioritySelector() {
        ExampleApp.extraOptions.put("JalvibexReportPrioritySelector", true);
    }

    @Test
    public void reportScreenSendsWhatWasFilledIn() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Jalvibex.showReportDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SendBundleActivity.class.getName(), intent.getComponent().getClassName());

        SendBundleActivity screen = Robolectric.buildActivity(SendBundleActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.summary)).setText("List is empty");
        ((TextView) screen.findViewById(R.id.description)).setText("The list stays empty after a refresh");
        ((TextView) screen.findViewById(R.id.email)).setText("reporter@example.com");
        screen.findViewById(R.id.highLevelGroup).performClick();
        screen.getActionBar().getCustomView().findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.isFinishing());

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("bug", issue.getString("type"));
        assertEquals("List is empty", issue.getString("summary"));
        assertEquals("The list stays empty after a refresh", issue.getString("description"));
        assertEquals(3, issue.getInt("severity"));
        assertEquals("reporter@example.com", issue.getString("email"));
        assertTrue(reports.get(0).files.containsKey("manifest.json"));
    }
}
