package com.jalvibex.library.feedback;

import static org.junit.Assert.assertEquals;

import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    @Test
    public void anOlderPageAddedToAFullStoreKeepsTheNewest500() {
        MessageStore store = new MessageStore();
        store.setFilePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "messages.json").getPath());
        store.addReceivedMessages(messages(1000, 500));

        store.addReceivedMessages(messages(0, 20));

        List<ReceivedMessage> kept = store.getReceivedMessages();
        assertEquals(500, kept.size());
        assertEquals(1000, kept.get(0).received_on);
        assertEquals(1499, kept.get(499).received_on);
    }

    private static List<ReceivedMessage> messages(long firstReceivedOn, int count) {
        List<ReceivedMessage> messages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ReceivedMessage message = new ReceivedMessage();
            message._id = "m" + (firstReceivedOn + i);
            message.type = MessageType.Developer;
            message.received_on = firstReceivedOn + i;
            messages.add(message);
        }
        return messages;
    }
}
