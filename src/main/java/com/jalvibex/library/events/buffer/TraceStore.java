/*
 * Keeps the latest value of each named trace and collects changed values as events in per-trace
 * Trace records, which writeToFile serializes as length-prefixed bundles appended to the open
 * file. Later the bundles are read back from several files, merged by trace name, clamped to a
 * start time, deduplicated and exported as one JSON document. The shared state is pendingTraces,
 * snapshotTraces and currentEvents. The first two are changed under the inherited lock, except in
 * addTrace. open sets the file and seeds it with the current state, putEvent records changes while
 * a file is open, and close moves unwritten traces into snapshotTraces so the next write drains
 * them first.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.SystemTraceSource;
import com.jalvibex.library.events.pipeline.JsonEventWriter;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.MathUtils;
import com.jalvibex.library.util.ValueHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Uses the inherited lock, filePath, outputStream, lengthBuffer, dirty, closeFuture and
 * timestampLimit from EventFileWriter.
 */
class TraceStore extends EventFileWriter {

    private static final String tag = TraceStore.class.getSimpleName();

    /**
     * Only these trace names trigger listener callbacks, both from putEvent and from
     * notifyListener.
     */
    private static final Set<String> notifyKeys = new HashSet<>(Arrays.asList("network", "app_state"));
    /**
     * Traces with these names are dropped at export when they hold exactly one event.
     */
    private static final Set<String> densityKeys = new HashSet<>(Arrays.asList("scaled_density"));

    /**
     * A concurrent map, so getValue can read it without taking the lock; entries are only ever
     * replaced, never removed.
     */
    private final ConcurrentHashMap<String, TraceEvent> currentEvents = new ConcurrentHashMap<>(); // latest event per trace
    /**
     * Events recorded since the last write, keyed by trace name; each Trace's type is fixed from
     * the first value seen for that name.
     */
    private final HashMap<String, Trace> pendingTraces = new HashMap<>();
    /**
     * Set by close and drained by the next writeToFile in place of pendingTraces, then set back to
     * null.
     */
    private HashMap<String, Trace> snapshotTraces; // pending traces taken over on close
    /**
     * When set, open seeds the file from this source instead of currentEvents, and clamping moves
     * each trace's first event to the start offset.
     */
    private SystemTraceSource traceProvider;
    /**
     * Volatile because putEvent reads it outside the lock.
     */
    private volatile EventListener listener; // listener for selected traces

    public void setTraceProvider(SystemTraceSource traceProvider) {
        this.traceProvider = traceProvider;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any pending trace of the same name, along with its events; this runs without taking
     * the lock.
     */
    public void addTrace(Trace trace) {
        pendingTraces.put(trace.name, trace);
    }

    @Override
    public boolean open(final String filePath, final Long timestamp, boolean overwriteExisting, final boolean isNewVideo) {
        timestampLimit = null;
        synchronized (lock) {
            if (!isNewVideo && !StringUtils.isNullOrEmpty(this.filePath)) {
                return false;
            }
            // Monitors are reentrant, so calling close under the same lock is allowed; it
            // snapshots pending traces before filePath is replaced.
            close();

            // Assign file path.
            this.filePath = filePath;

            // Critical memory level: disable TraceStore completely.
            if (SessionManager.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical)
                return true;

            if (traceProvider != null) {
                HashMap<String, TraceEvent> tmpTraces = traceProvider.getTraceEvents();
                // An empty provider map returns without scheduling any write.
                if (tmpTraces.size() == 0) {
                    // No traces provided.
                    return true;
                }

                // Seeding passes skipIfNotChanged false and no notify flag, so every value is
                // recorded again even if unchanged, and no listener is called.
                for (Map.Entry<String, TraceEvent> pair : tmpTraces.entrySet()) {
                    if (timestamp != null) {
                        // Override the event timestamp with the given one.
                        pair.getValue().timestamp = timestamp;
                    }
                    storeEvent(pair.getKey(), pair.getValue(), false, false, true, null);
                }

                // One write request covers all the seeded events.
                scheduleWrite();
            } else {
                for (Map.Entry<String, TraceEvent> pair : currentEvents.entrySet()) {
                    if (timestamp != null) {
                        // Override the event timestamp with the given one.
                        pair.getValue().timestamp = timestamp;
                    }

                    storeEvent(pair.getKey(), pair.getValue(), false, false, true, null);
                }

                scheduleWrite();
            }
        }

        return true;
    }


    @Override
    public void close() {
        synchronized (lock) {
            if (filePath == null)
                return;

            if (pendingTraces.size() > 0) {
                snapshotTraces = new HashMap<>(pendingTraces);
                pendingTraces.clear();
            }

            // Close stream from background thread.
            closeFuture = SessionManager.getInstance().getBackgroundExecutor().submit(new Runnable() {
                @Override public void run() {
                    closeStream();
                }
            });

            // Cleared inside the lock, so a concurrent putEvent sees no file and stops appending
            // events.
            filePath = null;
        }
    }

    /**
     * Returns null both for an unknown name and for a trace whose latest value is null.
     */
    public Object getValue(String name) {
        if (!currentEvents.containsKey(name))
            return null;

        return currentEvents.get(name).value;
    }

    /**
     * Returns true only when the value differs from the latest one and a file is open. Example:
     * putting "network" = "wifi" twice makes the second call return false, schedule no write and
     * skip the listener.
     */
    public boolean putEvent(String name, TraceEvent traceEvent) {
        if (name == null) {
            return false;
        }

        boolean eventStored = false;
        final ValueHolder<Boolean> notifyFlag = new ValueHolder<>(false);

        synchronized (lock) {
            // With no file open, the value still updates currentEvents and creates the Trace
            // entry, but the event is not appended to it.
            eventStored = storeEvent(
                    name,
                    traceEvent,
                    true,
                    true,
                    filePath != null && isBeforeLimit(traceEvent),
                    notifyFlag);

            // storeEvent can return true without a file; the result is forced to false here so no
            // write is scheduled.
            if (filePath == null)
                eventStored = false;

            // If the event was stored, request a write.
            if (eventStored)
                scheduleWrite();
        }

        // This runs outside the lock so listener code never holds it. notifyFlag is set by
        // storeEvent only when the value changed and the name is in notifyKeys; it belongs to this
        // call, so it starts false and no other call changes it.
        if (notifyFlag.value && listener != null) {
            // valueForListener, when present, is what the listener receives instead of the stored
            // value.
            Object value = traceEvent.valueForListener == null ? traceEvent.value : traceEvent.valueForListener;
            listener.onEvent(name, value);
        }

        return eventStored;
    }

    /**
     * Unlike putEvent, this notifies whether or not the value changed, passes the stored value
     * rather than valueForListener, and takes no lock.
     */
    void notifyListener(String name, TraceEvent traceEvent) {
        // Notify the listener for selected traces only.
        if (notifyKeys.contains(name) && listener != null)
            listener.onEvent(name, traceEvent.value);
    }

    /**
     * Must be called under the lock. Returns false only when skipIfNotChanged is set and the value
     * equals the latest one; writeToFile controls whether the event is appended to the pending
     * trace, and currentEvents is updated either way.
     */
    private boolean storeEvent(String name, TraceEvent traceEvent, boolean skipIfNotChanged, boolean notifyEnabled, boolean writeToFile, ValueHolder<Boolean> notifyFlag) {
        boolean convertedToString = false;

        final boolean traceExists = pendingTraces.containsKey(name);
        // The type is chosen once, on the first event for a name: null gives String, a Boolean
        // gives Bool, a value whose text is numeric gives Number, and anything else gives String.
        // Example: Integer 5 has the text "5", so the type is Number; a List gets String and its
        // value is converted to JSON text.
        if (!traceExists) {
            Trace trace = new Trace().withName(name);

            if (traceEvent.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (traceEvent.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (NumberUtils.isNumber(traceEvent.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
                convertedToString = !(traceEvent.value instanceof String);
            }

            pendingTraces.put(name, trace);
        } else {
            // Convert values that are neither strings, booleans nor numbers.
            convertedToString = traceEvent.value != null &&
                                !(traceEvent.value instanceof String) &&
                                !(traceEvent.value instanceof Boolean) &&
                                !NumberUtils.isNumber(traceEvent.value.toString());
        }

        if (convertedToString)
            traceEvent.value = JsonUtils.valueToString(traceEvent.value, false);

        boolean changed = true;

        if (currentEvents.containsKey(name)) {
            // The first event for a name always counts as changed.
            changed = !ObjectUtils.equals(currentEvents.get(name).value, traceEvent.value);
        }

        // An unchanged value returns before the notify flag is set, so the flag stays false.
        if (skipIfNotChanged && !changed)
            return false;

        if (notifyFlag != null)
            notifyFlag.value = notifyEnabled && changed && notifyKeys.contains(name);

        if (writeToFile) {
            // The trace is always present here, because a missing one was inserted above under the
            // same lock.
            Trace trace = pendingTraces.get(name);
            if (trace.events == null)
                trace.events = new ArrayList<>();

            trace.events.add(traceEvent);
        }

        // Set current value.
        currentEvents.put(name, traceEvent);

        return true;
    }

    /**
     * Builds {"traces":[ ... ],"version":1}. The quoted '{' and '}' in the MessageFormat patterns
     * are literal braces, so only {0} is replaced. Any existing output file is deleted first.
     */
    public void exportTraces(List<String> tracesFilePaths, long timestamp, String eventsFilePath) throws IOException {
        final String eventsHeader = MessageFormat.format(
                "'{'\"{0}\":[",
                "traces");
        final String eventsFooter = MessageFormat.format(
                "],\"version\":{0}'}'",
                Integer.valueOf(1));
        FileSystemUtils.deleteFile(eventsFilePath);

        BufferedWriter eventsWriter = null;
        try {
            eventsWriter = new BufferedWriter(new FileWriter(eventsFilePath));
            eventsWriter.append(eventsHeader);

            // Join the trace parts from all files.
            Trace[] traces = loadTraces(tracesFilePaths, timestamp);
            JsonEventWriter<Trace> eventWriter = new JsonEventWriter<>(eventsWriter);
            for (Trace trace : traces) {
                eventWriter.writeEvent(trace);
            }
            eventsWriter.append(eventsFooter);
            // Flushed here, so a failed write reaches the caller; the flush below only cleans up.
            eventsWriter.flush();
        } finally {
            if (eventsWriter != null) {
                try {
                    eventsWriter.flush();
                    eventsWriter.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Returns the largest event timestamp over all bundles in all files, or 0 when there are no
     * readable events. Missing files are skipped, and a corrupt bundle stops reading its file but
     * keeps what was found before it.
     */
    public long findLastTimestamp(List<String> tracesFilePaths) throws IOException {
        long totalLastTimestamp = 0;

        byte[] traceBytes = null;
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

        for (int index = 0; index < tracesFilePaths.size(); index++) {
            if (!new File(tracesFilePaths.get(index)).exists()) {
                continue;
            }

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(tracesFilePaths.get(index)));

                // Each bundle is a 4-byte big-endian length (the ByteBuffer default) followed by a
                // serialized HashMap of traces; the loop ends when fewer than 4 bytes remain.
                while (inputStream.read(lengthBuffer.array()) == 4) {
                    IntBuffer intBuffer = lengthBuffer.asIntBuffer();
                    int nextBundleLength = intBuffer.get(0);

                    // A zero or negative length is treated as a corrupt file.
                    if (nextBundleLength <= 0) {
                        JalvibexLogger.logWarning(
                                tag,
                                "Broken touches file: [" + tracesFilePaths.get(index) + "]." +
                                " Part bytes count is " + nextBundleLength);
                        break;
                    }

                    // Optimize byte array allocations.
                    if (traceBytes == null || traceBytes.length < nextBundleLength) {
                        // The buffer grows to 1.5 times the needed size and is reused. Example: a
                        // 1000-byte bundle allocates 1500 bytes, which serves later bundles of up
                        // to 1500 bytes.
                        traceBytes = new byte[nextBundleLength * 3 / 2];
                    }

                    // A read that returns fewer bytes than the length is treated as a truncated
                    // file.
                    if (inputStream.read(traceBytes, 0, nextBundleLength) < nextBundleLength) {
                        JalvibexLogger.logWarning(tag, "Broken touches file: [" + tracesFilePaths.get(index) + "]");
                        break;
                    }

                    final HashMap<String, Trace> tracesFromFile = SerializationUtils.deserialize(traceBytes);
                    for (final Map.Entry<String, Trace> entry : tracesFromFile.entrySet()) {
                        if (entry.getValue().events == null) {
                            continue;
                        }

                        for (final TraceEvent event : entry.getValue().events) {
                            if (event.timestamp > totalLastTimestamp) {
                                totalLastTimestamp = event.timestamp;
                            }
                        }
                    }
                }
            } finally {
                // Close stream.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {}
                }
            }
        }

        return totalLastTimestamp;
    }

    /**
     * Bundle parsing matches findLastTimestamp. Traces are merged by name, keeping the first Trace
     * object seen and appending later events in file and bundle order. After that, clamping sorts
     * and trims the events, then duplicates and lone density traces are removed, in that order.
     */
    private Trace[] loadTraces(List<String> tracesFilePaths, long startTimeOffset) throws IOException {
        HashMap<String, Trace> totalTraces = new HashMap<>();

        byte[] traceBytes = null;
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

        // Deserialize all files that are present.
        for (int index = 0; index < tracesFilePaths.size(); index++) {
            if (!new File(tracesFilePaths.get(index)).exists()) {
                continue;
            }

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(tracesFilePaths.get(index)));
                while (inputStream.read(lengthBuffer.array()) == 4) {
                    IntBuffer intBuffer = lengthBuffer.asIntBuffer();
                    int nextBundleLength = intBuffer.get(0);

                    if (nextBundleLength <= 0) {
                        JalvibexLogger.logWarning(
                                tag,
                                "Broken touches file: [" + tracesFilePaths.get(index) + "]." +
                                " Part bytes count is " + nextBundleLength);
                        break;
                    }

                    // Optimize byte array allocations.
                    if (traceBytes == null || traceBytes.length < nextBundleLength) {
                        traceBytes = new byte[nextBundleLength * 3 / 2];
                    }

                    if (inputStream.read(traceBytes, 0, nextBundleLength) < nextBundleLength) {
                        JalvibexLogger.logWarning(tag, "Broken touches file: [" + tracesFilePaths.get(index) + "]");
                        break;
                    }

                    final HashMap<String, Trace> tracesFromFile = SerializationUtils.deserialize(traceBytes);
                    for (final Map.Entry<String, Trace> entry : tracesFromFile.entrySet()) {
                        // The first occurrence keeps its own type and events list unchanged.
                        if (!totalTraces.containsKey(entry.getKey())) {
                            // First occurrence of this trace.
                            totalTraces.put(entry.getKey(), entry.getValue());

                            continue;
                        }

                        if (entry.getValue().events == null) {
                            continue;
                        }

                        final Trace totalTrace = totalTraces.get(entry.getKey());
                        if (totalTrace.events == null) {
                            // Covers a first occurrence whose events were null.
                            totalTrace.events = new ArrayList<>(entry.getValue().events.size());
                        }

                        // Put all events from all files in the total dictionary.
                        totalTrace.events.addAll(entry.getValue().events);
                    }
                }
            } finally {
                // Close stream.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {}
                }
            }
        }

        // Clamp event timestamps to the start time.
        clampTraceTimestamps(totalTraces, startTimeOffset);

        // Remove consecutive duplicates.
        removeConsecutiveDuplicates(totalTraces);

        // Remove single-event trace with possibly unneeded value. Example: scaled density.
        removeSingleEventTraces(totalTraces);

        // Convert dictionary to array of traces and return result.
        int tracesCount = totalTraces.values().size();
        // The array order follows HashMap iteration and is not by name or time.
        return totalTraces.values().toArray(new Trace[tracesCount]);
    }

    /**
     * Example: a scaled_density trace with one event is removed, but one with two differing events
     * stays. Duplicates are removed before this runs, so two equal values collapse to one and the
     * trace is dropped.
     */
    private void removeSingleEventTraces(HashMap<String, Trace> traces) {
        for (String key : densityKeys) {
            if (!traces.containsKey(key))
                continue;

            Trace trace = traces.get(key);
            if (trace.events != null && trace.events.size() == 1) {
                traces.remove(key);
            }
        }
    }

    /**
     * Each event is compared with the last kept value, not only its neighbour in the original
     * list. Example: values a, a, b, b, a become a, b, a.
     */
    private void removeConsecutiveDuplicates(HashMap<String, Trace> traces) {
        for (final Trace trace : traces.values()) {
            if (trace.events == null || trace.events.size() < 2) {
                continue;
            }

            Object baseValue = trace.events.get(0).value;
            for (int i = 1; i < trace.events.size();) {
                if (ObjectUtils.equals(trace.events.get(i).value, baseValue)) {
                    trace.events.remove(i);
                } else {
                    baseValue = trace.events.get(i).value;
                    i++;
                }
            }
        }
    }

    /**
     * Each trace is clamped on its own, with the same offset.
     */
    private void clampTraceTimestamps(HashMap<String, Trace> traces, long startTimeOffset) {
        for (final Trace trace : traces.values()) {
            clampEventTimestamps(trace.events, startTimeOffset);
        }
    }

    /**
     * Sorts the list in place, then keeps at most one event before the offset, moved onto it.
     * Example: offset 100 and timestamps 50, 80, 120 become 100, 120.
     */
    private void clampEventTimestamps(List<? extends Event> events, long timestampOffset) {
        if (CollectionUtils.isEmpty(events)) {
            return;
        }

        // Sort events by timestamp.
        Collections.sort(events, timestampComparator);

        // Find the last event that is before the timestamp offset.
        int index = -1;
        for (int i = 0; i < events.size(); i++) {
            // The events are sorted, so the scan stops at the first event at or after the offset.
            if (events.get(i).timestamp < timestampOffset) {
                index = i;
            } else {
                break;
            }
        }

        if (index >= 0) {
            // Event is before timestamp offset, set timestamp to offset and remove events before.
            events.get(index).timestamp = timestampOffset;
            // Decrementing leaves the clamped event in place; index now marks the last earlier
            // event to remove.
            index--;
        } else if (hasTraceProvider()) {
            // With a trace provider, move the first event to the offset even when it's after it.
            events.get(0).timestamp = timestampOffset;
        }

        if (index >= 0) {
            // Remove all events before the clamped event.
            for (int i = 0; i <= index; i++) {
                // Removes the first index + 1 events, which are exactly the ones before the
                // clamped event.
                events.remove(0);
            }
        }
    }

    /**
     * Orders events by ascending timestamp for the sort in clampEventTimestamps.
     */
    private final Comparator<Event> timestampComparator = new Comparator<Event>() {
        @Override
        public int compare(Event o1, Event o2) {
            return MathUtils.compare(o1.timestamp, o2.timestamp);
        }
    };

    @Override
    protected void writeToFile(String filePath) {
        try {
            if (outputStream == null) {
                File file = new File(filePath);
                if (!FileSystemUtils.createFile(file, true))
                    return;

                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            // We need to synchronize here in order to serialize the
            // pendingTraces dictionary without other threads modifying it concurrently.
            // A copy of the dictionary is required for this in order to clear
            // the dictionary immediately after copying it, while the byte array
            // storing the necessary events for this file write is being generated.
            final HashMap<String, Trace> tracesCopy;
            synchronized (lock) {
                // When a snapshot exists, only it is drained, and pendingTraces waits for a later
                // write.
                HashMap<String, Trace> traces = currentTraces();
                tracesCopy = new HashMap<>(traces);
                traces.clear();
                snapshotTraces = null;

                dirty = true;
            }

            //noinspection unchecked
            final byte[] value = SerializationUtils.serialize(tracesCopy);

            // Write length of current trace bundle.
            lengthBuffer.reset();
            // This length prefix is what loadTraces and findLastTimestamp read before each bundle.
            lengthBuffer.putInt(value.length);
            outputStream.write(lengthBuffer.array());

            // Write actual bundle.
            outputStream.write(value);
            outputStream.flush();
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(tag, "Couldn't write events to file [" + filePath + "]", e);
        }
    }

    private HashMap<String, Trace> currentTraces() {
        // A snapshot from close takes precedence, so traces from the closed file are written
        // before new ones.
        return snapshotTraces != null ? snapshotTraces : pendingTraces;
    }

    private boolean hasTraceProvider()
    {
        return traceProvider != null;
    }
}
