package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Decides which network events are recorded. An event is kept only if the filter hands it to the
 * listener; it may edit the event first.
 */
public interface NetworkEventFilter {
    void filter(JalvibexNetworkEvent event, NetworkEventListener listener);
}
