package com.jalvibex.library.network;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventFilterTest {

    @Test
    public void filterDropsAndEditsEventsBeforeTheyAreRecorded() throws Exception {
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 18, 1 << 18);
        SessionManager session = SessionManager.getInstance();
        session.initialize(RuntimeEnvironment.getApplication(), null, "test");
        String fragment = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fragment").getPath();
        EventRecorder recorder = session.getEventRecorder();
        recorder.startFragment(fragment, System.currentTimeMillis(), false);

        Jalvibex.setNetworkEventFilter((event, listener) -> {
            if (!event.getUrl().contains("/private/")) {
                event.setBody(event.getBody().replace("secret", "***"));
                listener.onEvent(event);
            }
        });
        NetworkMonitor.getInstance().postEvent(event("https://example.com/private/token", "secret"));
        NetworkMonitor.getInstance().postEvent(event("https://example.com/login", "user=a&password=secret"));

        recorder.closeAll();
        session.getBackgroundExecutor().submit(() -> { }).get();
        File export = new File(RuntimeEnvironment.getApplication().getFilesDir(), "network.json");
        recorder.writeNetworkEvents(Collections.singletonList(fragment), 0, export.getPath());

        JSONArray events = new JSONObject(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8)).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("https://example.com/login", events.getJSONObject(0).getString("url"));
        assertEquals("user=a&password=***", events.getJSONObject(0).getJSONObject("custom").getString("body"));
    }

    private static NetworkEvent event(String url, String body) {
        NetworkEvent event = new NetworkEvent(url, NetworkEventType.Before.toString());
        event.url = url;
        event.method = "POST";
        event.custom = new NetworkEventGeneralCustom();
        event.custom.body = body;
        return event;
    }
}
