package com.jalvibex.library;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.events.touch.TouchOverlay;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom events, traces and log messages, the activity lifecycle, touches and the system
 * traces reach the report.
 */
public class EventsTracesLogsTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        // Events need no video; the screen recording has its own test.
        ExampleApp.extraOptions.put("VideoEnabled", false);
    }

    @Test
    public void recordedIntoTheReport() throws Exception {
        Start.openExampleScreen();
        // The first screen came up before the SDK started recording, as on a device; the next is recorded.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Start.runFor(500);

        // Touches, as on a screen that records them: a second finger whose down was missed gets
        // its own touch at its first move, and both touches end.
        TouchOverlay touches = new TouchOverlay();
        touches.onActivityStarted(activity);
        touches.enable();
        View overlay = activity.getWindow().getDecorView().findViewById(R.id.jalvibex_invisible_view);
        long time = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        overlay.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_MOVE));
        overlay.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 20, 20, 0));
        touches.disable();

        // A system trace listener hears a value once, when it changes.
        EventRecorder recorder = new EventRecorder();
        List<Object> heard = new ArrayList<>();
        recorder.addSystemTraceListener((name, value) -> heard.add(value));
        recorder.putTrace("network", new TraceEvent().withValue("Wifi"));
        recorder.putTrace("network", new TraceEvent().withValue("Wifi"));
        recorder.putTrace("cpu", new TraceEvent().withValue(5));
        assertEquals(Collections.singletonList("Wifi"), heard);

        HashMap<String, Object> params = new HashMap<>();
        params.put("level", 3);
        Jalvibex.event("level_started", params);
        Jalvibex.trace("score", 42);
        Jalvibex.log("checkout failed", JalvibexLogLevel.Error);
        Jalvibex.upload("Events", "With events", IssueSeverity.VeryLow);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        String userEvents = file(reports.get(0), "events.user.json");
        String userTraces = file(reports.get(0), "traces.user.json");
        String logs = file(reports.get(0), "logs.json");
        String systemEvents = file(reports.get(0), "events.system.json");
        String systemTraces = file(reports.get(0), "traces.system.json");
        assertTrue(userEvents, userEvents.contains("\"name\":\"level_started\",\"params\":{\"level\":3}"));
        assertTrue(userTraces, userTraces.contains("\"name\":\"score\"") && userTraces.contains("\"value\":42"));
        assertTrue(logs, logs.contains("\"message\":\"checkout failed\""));
        assertTrue(systemEvents, systemEvents.contains("\"name\":\"ActivityResumed\",\"params\":{\"name\":\"com.jalvibex.example.ExampleActivity\"}"));
        assertTrue(systemTraces, systemTraces.contains("\"disk_mem_free\",\"type\":\"number\",\"events\"")
                && systemTraces.contains("\"orientation\",\"type\":\"number\",\"events\""));

        String touchesFile = file(reports.get(0), "touches.json");
        JSONArray touchEvents = new JSONObject(touchesFile).getJSONArray("events");
        Set<String> begun = new HashSet<>();
        Set<String> ended = new HashSet<>();
        for (int i = 0; i < touchEvents.length(); i++) {
            JSONObject touch = touchEvents.getJSONObject(i);
            if (touch.getString("type").equals("begin")) {
                begun.add(touch.getString("id"));
            } else if (touch.getString("type").equals("end")) {
                ended.add(touch.getString("id"));
            }
        }
        assertEquals(touchesFile, 2, begun.size());
        assertEquals(touchesFile, begun, ended);

        // An instant app runs restricted: it has no battery or SD card figures.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        DeviceInfoProvider device = new DeviceInfoProvider();

        assertEquals(DeviceInfoProvider.BatteryState.Unplugged, device.getBatteryState(app));
        assertEquals(0f, device.getBatteryLevel(app), 0f);
        assertEquals(0, device.getAvailableExternalStorage());
        assertEquals(0, device.getTotalExternalStorage());
    }

    /** Fingers 0 and 1, at (20,20) and (120,120). */
    private static MotionEvent twoFingers(long downTime, int action) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coords[i].y = 20 + 100 * i;
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(downTime, downTime + 20, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
