package com.jalvibex.library.network;

import android.os.Looper;

import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the capture tests that run a launched SDK: a report sent from code, and the events of its
 * bundle.
 */
public final class CaptureTestSupport {
    private CaptureTestSupport() {
    }

    /** Sends a report from code and returns the named JSON file of its bundle. */
    public static JSONObject uploadAndRead(ReportServer server, String fileName) throws Exception {
        // On a device the main thread runs the recording stop that the report posts right away,
        // before the report is saved on the SDK's background executor. Here the main looper runs
        // only when the test idles it, so the executor is held until it has.
        CountDownLatch stopped = new CountDownLatch(1);
        SessionManager.getInstance().getBackgroundExecutor().submit(() -> {
            stopped.await();
            return null;
        });
        Jalvibex.upload("Capture", "Sent by a capture test", IssueSeverity.Medium);
        shadowOf(Looper.getMainLooper()).idle();
        stopped.countDown();
        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertFalse("no report reached the server", reports.isEmpty());
        return new JSONObject(new String(reports.get(0).files.get(fileName), StandardCharsets.UTF_8));
    }

    /** The events of a network export for that url, in export order. */
    public static List<JSONObject> eventsFor(JSONObject networkExport, String url) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray events = networkExport.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            if (url.equals(events.optJSONObject(i).optString("url"))) {
                result.add(events.optJSONObject(i));
            }
        }
        return result;
    }

    /** The first event of that type, or null. */
    public static JSONObject ofType(List<JSONObject> events, String type) {
        for (JSONObject event : events) {
            if (type.equals(event.optString("type"))) {
                return event;
            }
        }
        return null;
    }
}
