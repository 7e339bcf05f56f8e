/*
 * Callback that receives an event object together with its type string.
 */
package com.jalvibex.library.events;

public interface EventListener {
    void onEvent(String eventType, Object event);
}
