package com.jalvibex.library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.serverapi.data.feedback.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FeedbackChatTest extends LaunchedSdk {

    @BeforeClass
    public static void greet() {
        server.setGreeting("example-token", "Hello from the team");
    }

    @Test
    public void chatAsksForEmailSendsAndReceivesMessages() throws Exception {
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        Jalvibex.setOnNewFeedbackListener(new OnNewFeedbackListener() {
            @Override
            public void onNewFeedback(ArrayList<String> texts) {
                heard.addAll(texts);
            }
        });

        Jalvibex.showFeedbackActivity(host);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        EditText email = (EditText) chat.findViewById(R.id.email);
        Button continueButton = (Button) chat.findViewById(R.id.continueButton);
        email.setText("not an email");
        assertFalse(continueButton.isEnabled());
        email.setText("user@example.com");
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        assertEquals("user@example.com", Jalvibex.getEmail());

        final ListView list = (ListView) chat.findViewById(R.id.list);
        assertTrue(idleUntil(() -> texts(list).contains("Hello from the team"), 30000));

        EditText input = (EditText) chat.findViewById(R.id.inputEdit);
        input.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        input.setText("Export does nothing");
        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(idleUntil(() -> server.messages("example-token").size() == 1, 30000));
        JSONObject sent = server.messages("example-token").get(0);
        assertEquals("Export does nothing", sent.getString("text"));
        assertEquals("user@example.com", sent.getJSONObject("created_by").getString("email"));

        server.addDeveloperMessage("example-token", "Fixed in the next version");
        assertTrue(idleUntil(() -> heard.contains("Fixed in the next version"), 30000));
        assertTrue(idleUntil(() -> texts(list).contains("Fixed in the next version"), 10000));
        assertEquals(2, server.messages("example-token").size());
        assertTrue(idleUntil(() -> "read".equals(server.messages("example-token").get(1).optString("status")), 20000));
    }

    @Test
    public void pollAndSyncAreScheduledOnceAndStop() {
        FeedbackManager manager = SessionManager.getInstance().getFeedbackManager();
        ScheduledThreadPoolExecutor executor = SessionManager.getInstance().getUploadExecutor();
        Set<Runnable> before = Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>());
        before.addAll(executor.getQueue());

        manager.startPolling();
        manager.startPolling();
        manager.setOnNewFeedbackListener(texts -> { });
        manager.enable();
        manager.enable();
        assertEquals(2, liveTasksAdded(executor, before));

        manager.stopPolling();
        manager.disable();
        assertEquals(0, liveTasksAdded(executor, before));
        manager.setOnNewFeedbackListener(null);
    }

    private static int liveTasksAdded(ScheduledThreadPoolExecutor executor, Set<Runnable> before) {
        int count = 0;
        for (Runnable task : executor.getQueue()) {
            if (!before.contains(task) && !((Future<?>) task).isCancelled()) {
                count++;
            }
        }
        return count;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Message) {
                texts.add(((Message) adapter.getItem(i)).getText());
            }
        }
        return texts;
    }
}
