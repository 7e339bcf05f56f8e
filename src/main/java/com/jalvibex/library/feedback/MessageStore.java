/*
 * Keeps the feedback conversation in memory: received messages, initial messages, IDs waiting to
 * be marked read, and a greeting. load() fills all four from a JSON file at filePath and from the
 * session store, so setFilePath must be called before load or any save. Each mutating method
 * changes the lists and then writes them back. Received messages go to the file after being sorted
 * by received time, cut to the newest 500 and flagged for app version changes. The other lists and
 * the greeting go to the session store. The getters hand out the live lists, not copies.
 */
package com.jalvibex.library.feedback;

import android.support.annotation.CheckResult;
import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

class MessageStore {
    private final static String TAG = MessageStore.class.getSimpleName();

    private volatile String filePath;
    /**
     * Not final because trimAndPersist replaces it with the list returned by takeLast, so a
     * reference obtained from getReceivedMessages before a trim may still point at the old list.
     */
    private ArrayList<ReceivedMessage> receivedMessages = new ArrayList<>();
    private final ArrayList<InitialMessage> initialMessages = new ArrayList<>();
    private final ArrayList<String> messageIds = new ArrayList<>();
    private String greeting;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    void load() {
        /* load received messages from file */
        receivedMessages.clear();
        // A missing file, a read failure or a parse failure leaves receivedMessages empty;
        // failures are only logged, and the session-store part of load still runs.
        try {
            final File messagesFile = new File(filePath);
            if (messagesFile.exists()) {
                final String sMessages = FileUtils.readFileToString(messagesFile, Charset.defaultCharset());
                final ArrayList<ReceivedMessage> messages = JsonUtils.fromJsonList(sMessages, ReceivedMessage.FROM_JSON_CREATOR);
                if (messages != null) {
                    receivedMessages.addAll(messages);
                }
            }
        } catch (final Exception e) {
            JalvibexLogger.logError(TAG, "Initialization of mReceivedMessages failed.", e);
        }

        final SdkPreferences sessionStore = SessionManager.getInstance().getSessionStore();

        /* greeting from the server */
        greeting = sessionStore.getFeedbackGreeting();

        /* initial messages */
        initialMessages.clear();
        final ArrayList<InitialMessage> initialMessagesFromStore = sessionStore.getFeedbackInitialMessages();
        if (initialMessagesFromStore != null) {
            initialMessages.addAll(initialMessagesFromStore);
        }

        /* IDs of received messages to mark as read */
        messageIds.clear();
        final ArrayList<String> messageIdsFromStore = sessionStore.getFeedbackMessageIdsToMarkRead();
        if (messageIdsFromStore != null) {
            messageIds.addAll(messageIdsFromStore);
        }
    }

    boolean hasMessages() {
        // Counts any initial message, or received messages other than a lone synthetic one.
        // A list holding just one synthetic message counts as empty.
        return receivedMessages.size() > 0 && (receivedMessages.size() != 1 || !receivedMessages.get(0).isSynthetic) ||
               initialMessages.size() > 0;
    }

    ArrayList<ReceivedMessage> getReceivedMessages() {
        return receivedMessages;
    }

    ArrayList<InitialMessage> getInitialMessages() {
        return initialMessages;
    }

    ArrayList<String> getMessageIds() {
        return messageIds;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
        SessionManager.getInstance().getSessionStore().setFeedbackGreeting(this.greeting);
    }

    public String getGreeting() {
        return greeting;
    }

    /**
     * Appends each ID only if it is not already present, so the list stays free of duplicates in
     * first-added order; the whole list is then stored again.
     */
    void addMessageIds(List<? extends Message> messages) {
        for (Message m : messages) {
            if (!messageIds.contains(m.getId())) {
                messageIds.add(m.getId());
            }
        }

        saveMessageIds();
    }

    void addReceivedMessage(ReceivedMessage message) {
        addReceivedMessageIfAbsent(message);
        trimAndPersist();
    }

    /**
     * Deduplicates each message but sorts, trims and writes only once for the whole batch.
     */
    void addReceivedMessages(List<ReceivedMessage> messages) {
        for (ReceivedMessage message : messages) {
            addReceivedMessageIfAbsent(message);
        }

        trimAndPersist();
    }

    /**
     * Uses a linear search by ID; a message whose ID is already stored is dropped rather than
     * replacing the stored copy.
     */
    private void addReceivedMessageIfAbsent(ReceivedMessage message) {
        final int index = CollectionUtils.indexOf(receivedMessages, message, MessageUtils.MESSAGE_ID_EQUALITY);
        if (index < 0) {
            receivedMessages.add(message);
        }
    }

    /**
     * A message without local_id gets a random UUID; one that already has a local_id keeps it.
     * Duplicates are not checked here.
     */
    void addInitialMessage(InitialMessage initialMessage) {
        if (initialMessage.local_id == null) {
            initialMessage.local_id = UUID.randomUUID().toString();
        }

        initialMessages.add(initialMessage);
        saveInitialMessages();
    }

    /**
     * If no initial message matches by ID, nothing is removed, but the received message is still
     * added. The received file is written before the initial list is stored.
     */
    void replaceInitialMessage(InitialMessage initialMessage, ReceivedMessage receivedMessage) {
        final int index = CollectionUtils.indexOf(initialMessages, initialMessage, MessageUtils.MESSAGE_ID_EQUALITY);
        if (index >= 0) {
            initialMessages.remove(index);
        }

        addReceivedMessageIfAbsent(receivedMessage);
        trimAndPersist();

        saveInitialMessages();
    }

    /**
     * Sets status Read on every received message whose ID is in the argument, then removes those
     * IDs from the pending list and stores both.
     */
    void markRead(ArrayList<String> messageIds) {
        for (ReceivedMessage message : receivedMessages) {
            if (messageIds.contains(message.getId())) {
                message.status = ReceivedMessage.Status.Read;
            }
        }

        saveReceivedMessages();

        // This is an identity check: when the caller passes this store's own list, removing from
        // it while iterating over it would throw ConcurrentModificationException, so the list is
        // cleared instead.
        if (messageIds == MessageStore.this.messageIds) {
            MessageStore.this.messageIds.clear();
        } else {
            for (String id : messageIds) {
                MessageStore.this.messageIds.remove(id);
            }
        }

        saveMessageIds();
    }

    @CheckResult
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static <T> ArrayList<T> takeLast(ArrayList<T> list, int count) {
        if (list.size() > count) {
            final int startIndex = list.size() - count;
            final ArrayList<T> result = new ArrayList<>(count);
            for (int i = startIndex; i < list.size(); ++i) {
                result.add(list.get(i));
            }

            return result;
        }

        return list;
    }

    /**
     * Sorts by received time, then keeps the newest 500.
     */
    private void trimAndPersist() {
        /* order messages */
        Collections.sort(receivedMessages, MessageUtils.RECEIVED_ORDER);

        /* keep last 500 messages */
        receivedMessages = takeLast(receivedMessages, 500);

        /* make updates */
        markVersionChanges(receivedMessages);

        saveReceivedMessages();
    }

    /**
     * Each User message from index 1 whose isVersionChanged is still null is set to false. The
     * method then walks back to the nearest earlier User message that has an app version; if that
     * version differs, the flag is set to true and versionChangedFrom is set to the earlier
     * version. With versions 1.0, none and 1.1, the third message skips the second and gets true,
     * from 1.0. Index 0 is never touched.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void markVersionChanges(ArrayList<ReceivedMessage> messages) {
        for (int i = 1; i < messages.size(); ++i) {
            final ReceivedMessage currMessage = messages.get(i);
            if (currMessage.type != MessageType.User || currMessage.isVersionChanged != null) {
                continue;
            }

            // A default of false marks the message as decided even when no earlier versioned User
            // message exists, so later calls skip it.
            currMessage.isVersionChanged = false;

            // The search stops at the first earlier User message with a version, whether or not
            // the version changed.
            for (int j = i - 1; j >= 0; --j) {
                final ReceivedMessage prevMessage = messages.get(j);
                if (prevMessage.type == MessageType.User && MessageUtils.hasAppVersion(prevMessage)) {
                    if (MessageUtils.isVersionChangedBetween(prevMessage, currMessage)) {
                        currMessage.isVersionChanged = true;
                        currMessage.versionChangedFrom = prevMessage.environment.app.version;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current list as JSON. If toJsonArray returns null,
     * nothing is written. Write failures are only logged, so memory and file can then differ.
     */
    private void saveReceivedMessages() {
        final JSONArray jsonArray = JsonUtils.toJsonArray(receivedMessages);
        if (jsonArray != null) {
            final String content = jsonArray.toString();
            try {
                FileUtils.write(new File(filePath), content, Charset.defaultCharset(), false);
            } catch (final IOException e) {
                JalvibexLogger.logError(TAG, "Failed to save mReceivedMessages to file", e);
            }
        }
    }

    private void saveInitialMessages() {
        // Sorting here also reorders the in-memory list, so getInitialMessages reflects created_on
        // order after any save.
        Collections.sort(initialMessages, MessageUtils.CREATED_ORDER);
        SessionManager.getInstance().getSessionStore().setFeedbackInitialMessages(initialMessages);
    }

    private void saveMessageIds() {
        SessionManager.getInstance().getSessionStore().setFeedbackMessageIdsToMarkRead(messageIds);
    }
}
