package com.jalvibex.library;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JSON-string calls a Unity game makes reach the same paths: email, attributes, events,
 * a report from code and a handled exception.
 */
public class UnityAdapterTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        // The recorded events and traces need no video; the screen recording has its own test.
        ExampleApp.extraOptions.put("VideoEnabled", false);
    }

    @Test
    public void jsonCallsReachTheReports() throws Exception {
        Start.openExampleScreen();

        JalvibexUnityAdapter.setEmail("player@example.com");
        JalvibexUnityAdapter.setAttribute("level", "{\"value\":7}");
        assertEquals(7, new JSONObject(JalvibexUnityAdapter.getAttribute("level")).getInt("value"));
        JalvibexUnityAdapter.event("boss_fight", "{\"hp\":3}");
        JalvibexUnityAdapter.upload("From Unity", "Boss got stuck", 3);
        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("bug", issue.getString("type"));
        assertEquals(3, issue.getInt("severity"));
        assertEquals("player@example.com", issue.getString("email"));
        assertEquals(7, new JSONObject(file(reports.get(0), "manifest.json")).getJSONObject("attrs").getInt("level"));
        assertTrue(file(reports.get(0), "events.user.json").contains("\"name\":\"boss_fight\",\"params\":{\"hp\":3}"));

        CrashInfo.ExceptionInfo exception = new CrashInfo.ExceptionInfo();
        exception.name = "NullReferenceException";
        exception.reason = "Object reference not set";
        exception.frames = new ArrayList<>();
        Start.runFor(1000);
        JalvibexUnityAdapter.logException(exception, true);
        reports = Start.awaitReports(server, 2, 60000);
        assertEquals(2, reports.size());
        assertEquals("error", reports.get(1).issue.getString("type"));
        assertEquals("Handled NullReferenceException", reports.get(1).issue.getString("summary"));

        // System traces are read while the game thread traces.
        Thread game = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                JalvibexUnityAdapter.trace("___fps" + i, "{\"value\":60}");
            }
        });
        game.start();
        while (game.isAlive()) {
            for (String name : JalvibexUnityAdapter.getEventsState().keySet()) {
                assertTrue(name, name.startsWith("fps"));
            }
        }
        assertTrue(JalvibexUnityAdapter.getEventsState().containsKey("fps1999"));
    }
}
