package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Receives a network event that a NetworkEventFilter keeps; the event may have been edited.
 */
public interface NetworkEventListener {
    void onEvent(JalvibexNetworkEvent networkEvent);
}
