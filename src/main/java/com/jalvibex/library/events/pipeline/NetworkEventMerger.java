/*
 * Replaces an incoming network event with a stored event that has the same id and type and a
 * non-null custom field, carrying over the incoming timestamp.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkEventMerger implements EventFilter<NetworkEvent> {
    /**
     * Built once from the constructor list, grouping events by id in input order; a null list
     * leaves it empty.
     */
    private final HashMap<String, List<NetworkEvent>> eventsById = new HashMap<>();

    public NetworkEventMerger(List<NetworkEvent> events) {
        if (events != null) {
            for (NetworkEvent ev : events) {
                List<NetworkEvent> evs = eventsById.get(ev.id);
                if (evs == null) {
                    evs = new ArrayList<>();
                }
                evs.add(ev);
                eventsById.put(ev.id, evs);
            }
        }
    }

    @Override
    public NetworkEvent apply(NetworkEvent ev) {
        List<NetworkEvent> networkEvents = eventsById.get(ev.id);
        if (networkEvents == null) {
            return ev;
        }

        for (NetworkEvent networkEvent : networkEvents) {
            if (networkEvent != null && networkEvent.custom != null) {
                // The first matching stored event wins; its timestamp is overwritten in place, so
                // the stored object itself is changed and returned instead of ev.
                if (ev.type.equals(networkEvent.type)) {

                    networkEvent.timestamp = ev.timestamp;
                    return networkEvent;
                }
            }
        }

        return ev;
    }
}
