/*
 * Common read view that InitialMessage and ReceivedMessage both implement.
 */
package com.jalvibex.library.serverapi.data.feedback;

public interface Message {
    String getId();

    String getText();

    MessageType getType();

    long getTimestamp();
}
