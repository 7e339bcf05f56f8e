/*
 * Buffers network events and writes them as version 1 JSON under "events", with each event passed
 * through a NetworkEventMerger built from filterList; EventRecorder fills that list from the
 * supplements buffer.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.events.pipeline.NetworkEventMerger;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.IOException;
import java.util.List;

class NetworkEventBuffer extends EventBuffer<NetworkEvent> {
    private static final String tag = NetworkEventBuffer.class.getSimpleName();

    protected NetworkEventBuffer() {
        super(tag);
    }

    void writeNetworkEvents(List<String> inputFilePaths, long headerLength, String outputFilePath, List<NetworkEvent> filterList) throws IOException {
        writeJsonFileWithAdapter(inputFilePaths, headerLength, outputFilePath, "events", 1, new NetworkEventMerger(filterList));
    }
}
