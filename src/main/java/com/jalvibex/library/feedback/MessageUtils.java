/*
 * Provides ordering, ID matching and app version checks for feedback messages. MessageStore sorts
 * with the comparators, finds existing entries with the ID checker, and uses the version helpers
 * when flagging User messages whose app version changed from the previous versioned one.
 */
package com.jalvibex.library.feedback;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.EqualityChecker;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.MathUtils;
import com.jalvibex.library.util.TypeMarker;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageUtils {
    /**
     * Orders ascending by received_on, oldest first.
     */
    static final Comparator<ReceivedMessage> RECEIVED_ORDER = new Comparator<ReceivedMessage>() {
        @Override
        public int compare(final ReceivedMessage lhs, final ReceivedMessage rhs) {
            return MathUtils.compare(lhs.received_on, rhs.received_on);
        }
    };

    static final Comparator<InitialMessage> CREATED_ORDER = new Comparator<InitialMessage>() {
        @Override
        public int compare(final InitialMessage lhs, final InitialMessage rhs) {
            return MathUtils.compare(lhs.created_on, rhs.created_on);
        }
    };

    /**
     * Compares only getId(), so two distinct objects with the same ID count as the same message.
     */
    public static final EqualityChecker<Message> MESSAGE_ID_EQUALITY = new EqualityChecker<Message>() {
        @Override
        public boolean areEqual(final Message lhs, final Message rhs) {
            return ObjectUtils.equals(lhs.getId(), rhs.getId());
        }
    };

    static final TypeMarker<ReceivedMessage> RECEIVED_EQUALITY = new TypeMarker<ReceivedMessage>() {};

    /**
     * True only when environment, app and a non-empty version string are all present.
     */
    static boolean hasAppVersion(final ReceivedMessage message) {
        return message.environment != null && message.environment.app != null &&
               !StringUtils.isNullOrEmpty(message.environment.app.version);
    }

    /**
     * Returns false when either message lacks a version, so a missing version never counts as a
     * change.
     */
    static boolean isVersionChangedBetween(final ReceivedMessage prevMessage, final ReceivedMessage currMessage) {
        return hasAppVersion(prevMessage) && hasAppVersion(currMessage) && !ObjectUtils.equals(prevMessage.environment.app.version, currMessage.environment.app.version);
    }

    static void sortOldestFirst(final List<ReceivedMessage> messageList) {
        // Collections.sort is stable, so reversing first leaves messages with equal received_on in
        // the reverse of their incoming order.
        Collections.reverse(messageList);
        Collections.sort(messageList, MessageUtils.RECEIVED_ORDER);
    }
}
