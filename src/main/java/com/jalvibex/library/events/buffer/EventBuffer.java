/*
 * Buffers events of one type in memory, appends them in batches to one file per fragment, and
 * turns such files back into JSON. record and addEvents put events into pendingEvents under the
 * shared lock and call scheduleWrite, whose background task runs writeToFile to drain the list
 * into one length-prefixed serialized part. An event that arrives while no file is open, or that
 * is past the timestamp limit, goes to deferredEvents when the caller passes writePending, and
 * open re-adds it to the next file. readEvents parses the part format back and hands each event to
 * an EventWriter, which writeJsonFileWithAdapter uses to build the JSON output.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.events.pipeline.EventFilter;
import com.jalvibex.library.events.pipeline.EventWriter;
import com.jalvibex.library.events.pipeline.JsonEventWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

abstract class EventBuffer<T extends Event> extends EventFileWriter {
    /**
     * Events accepted for the open file and not yet taken by writeToFile; guarded by lock.
     */
    private final ArrayList<T> pendingEvents;
    /**
     * Holds the events that were pending when close ran, so a later write drains them before
     * anything recorded for the next file; null when no such batch is waiting.
     */
    private ArrayList<T> snapshotEvents;
    /**
     * Events held until the next open, either recorded while no file was open or past the
     * timestamp limit, when the caller passed writePending.
     */
    private final ArrayList<T> deferredEvents;
    private String logTag;

    protected EventBuffer(String logTag) {
        pendingEvents = new ArrayList<>();
        deferredEvents = new ArrayList<>();
        this.logTag = logTag;
    }

    @Override
    public boolean open(String filePath, Long timestampLimit, boolean writePending, boolean force) {
        // The limit applies to one file only: clearing it here means every event is accepted until
        // setTimestampLimit runs again.
        this.timestampLimit = null;

        synchronized (lock) {
            // Without force, a buffer that already has a file keeps it and the call reports false;
            // an empty path counts as no file.
            if (!force && !StringUtils.isNullOrEmpty(this.filePath)) {
                return false;
            }

            // close hands the old stream to a background close and empties filePath, so the steps
            // below work on the new path.
            close();
            this.filePath = filePath;

            if (!deferredEvents.isEmpty()) {
                // Example: deferred events stamped 5000 and 7000, opened with a limit of 4000,
                // both end up stamped 4000.
                if (timestampLimit != null) {
                    // update all old events timestamps with "timestampLimit" timestamp
                    for (Event event : deferredEvents) {
                        event.timestamp = timestampLimit;
                    }
                }

                // Must ensure there are no duplicates. Copy to set, and back to list in order to remove duplicates.
                Set<T> eventSet = new HashSet<>(deferredEvents);
                // Order is not kept after the HashSet pass, and duplicates are judged by the event
                // type's equals and hashCode. addEvents runs with writePending false, but since
                // the limit was just cleared every event is accepted.
                addEvents(new ArrayList<>(eventSet));
                deferredEvents.clear();
            }

            return true;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (filePath == null) {
                return;
            }

            if (pendingEvents.size() > 0) {
                // The batch waiting for the old file is moved aside, so pendingEvents starts empty
                // for the next file and the next write drains this batch first.
                snapshotEvents = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }

            // The stream is closed on the background executor that also runs queued writes;
            // waitForClose blocks on this future.
            closeFuture = SessionManager.getInstance().getBackgroundExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    closeStream();
                }
            });

            filePath = null;
        }
    }

    /**
     * Adds a batch to the open file and schedules at most one write for it. With no file open the
     * whole batch is dropped, and events past the limit are dropped rather than deferred because
     * writePending is false.
     */
    public void addEvents(List<T> events) {
        synchronized (lock) {
            if (filePath == null) {
                return;
            }

            boolean added = false;

            for (T event : events) {
                // The non-short-circuit |= offers every event, so one rejection does not stop the
                // rest.
                added |= addEvent(event, false);
            }

            if (!added) {
                return;
            }

            scheduleWrite();
        }
    }

    /**
     * Returns true when the event was accepted for the open file or deferred to the next one, and
     * false when it was dropped. Example: no file open and writePending false gives false; past
     * the limit with writePending true gives true, with the event deferred.
     */
    public boolean record(T event, boolean writePending) {
        synchronized (lock) {
            if (filePath == null) {
                if (writePending) {
                    deferredEvents.add(event);
                }

                return writePending;
            }

            if (!addEvent(event, writePending)) {
                return writePending;
            }

            scheduleWrite();
            return true;
        }
    }

    /**
     * Subclasses override this to add their own checks, then call it last.
     */
    protected boolean addEvent(T event, boolean writePending) {
        if (!isBeforeLimit(event)) {
            if (writePending) {
                deferredEvents.add(event);
            }

            return false;
        }

        pendingEvents.add(event);
        return true;
    }

    /**
     * Writes one JSON object whose array is filled from the serialized parts of every input file,
     * followed by a version field. The output file is deleted first so it is written from scratch,
     * and each event passes through filter inside JsonEventWriter.
     */
    protected void writeJsonFileWithAdapter(List<String> inputFilePaths, long headerLength, String outputFilePath, String eventsPropertyName, int version, EventFilter<T> filter) throws IOException {
        // In MessageFormat, quoted braces are literal text: with "events" and version 1 this
        // yields {"events":[ and ],"version":1}.
        String prefix = MessageFormat.format("'{'\"{0}\":[", eventsPropertyName);
        String suffix = MessageFormat.format("],\"version\":{0}'}'", version);

        FileSystemUtils.deleteFile(outputFilePath);
        Writer writer = new BufferedWriter(new FileWriter(outputFilePath));

        try {
            writer.append(prefix);
            JsonEventWriter<T> jsonWriter = new JsonEventWriter<>(writer);
            jsonWriter.setFilter(filter);
            readEvents(inputFilePaths, headerLength, jsonWriter);
            writer.append(suffix);
            // Flushed here, so a failed write reaches the caller; the flush below only cleans up.
            writer.flush();
        }
        finally {
            if (writer != null) {
                try {
                    writer.flush();
                }
                catch (IOException ignored) {
                }

                try {
                    writer.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    protected void writeJsonFile(List<String> inputFilePaths, long headerLength, String outputFilePath, String eventsPropertyName, int version) throws IOException {
        writeJsonFileWithAdapter(inputFilePaths, headerLength, outputFilePath, eventsPropertyName, version, null);
    }

    // Each file holds parts of a 4-byte length followed by a serialized event list.
    protected void readEvents(List<String> inputFilePaths, long headerLength, EventWriter<T> writer) throws IOException {
        // A local header buffer, kept apart from the inherited lengthBuffer that writeToFile fills
        // on the background thread. ByteBuffer is big-endian by default, matching putInt in
        // writeToFile.
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        int partByteCount;
        byte[] partBuffer = null;

        for (int i = 0; i < inputFilePaths.size(); ++i) {
            // Missing input files are skipped without a warning.
            if (!(new File(inputFilePaths.get(i))).exists()) {
                continue;
            }

            InputStream inputStream = null;

            try {
                inputStream = new BufferedInputStream(new FileInputStream(inputFilePaths.get(i)));

                // The loop ends at end of file, or when fewer than 4 header bytes remain.
                while (inputStream.read(lengthBuffer.array()) == 4) {
                    partByteCount = lengthBuffer.asIntBuffer().get(0);

                    if (partByteCount > 0) {
                        if (partBuffer == null || partBuffer.length < partByteCount) {
                            // partBuffer is reused across parts and files and grows with 50%
                            // headroom: a 1000-byte part allocates 1500 bytes, and a later part of
                            // up to 1500 bytes reuses it.
                            partBuffer = new byte[partByteCount * 3 / 2];
                        }
                    } else {
                        JalvibexLogger.logWarning(logTag, "Broken events file: [" + inputFilePaths.get(i) + "]. Part bytes count is " + partByteCount);
                        break;
                    }

                    int count = inputStream.read(partBuffer, 0, partByteCount);

                    if (count >= partByteCount) {
                        // The buffer may be longer than the part, but deserialization reads a
                        // single object from its start, so bytes left over from a bigger earlier
                        // part are not read.
                        ArrayList<T> unboxed = SerializationUtils.deserialize(partBuffer);

                        for (T event : unboxed) {
                            // Events stamped before headerLength are skipped: with headerLength
                            // 2000, an event at 1999 is left out and one at 2000 is written.
                            if (event.timestamp >= headerLength) {
                                writer.write(event);
                            }
                        }
                    } else {
                        // A part shorter than its header claims ends reading of this file.
                        JalvibexLogger.logWarning(logTag, "Broken events file: [" + inputFilePaths.get(i) + "]");
                        break;
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @Override
    protected void writeToFile(String filePath) {
        try {
            // The stream is opened on the first write after a close and then reused, so the
            // filePath argument matters only here and in the error log.
            if (outputStream == null) {
                File file = new File(filePath);

                // If the file cannot be created, this write is skipped and the events stay
                // buffered.
                if (!FileSystemUtils.createFile(file, true)) {
                    return;
                }

                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            ArrayList<T> activeEvents;

            synchronized (lock) {
                // Snapshot events left by close are drained before pendingEvents, and only one
                // list is taken per write.
                ArrayList<T> buffer = activeEvents();
                activeEvents = new ArrayList<>(buffer);
                buffer.clear();
                snapshotEvents = null;
                // Setting dirty again lets the next recorded event schedule a new write; events
                // added while this task was queued are already in this batch.
                dirty = true;
            }

            // Serialization and file output run outside the lock, so recording is not held up by
            // them.
            byte[] bytes = SerializationUtils.serialize(activeEvents);
            // reset rewinds to the mark set at position 0 in the EventFileWriter constructor, so
            // each part gets a fresh 4-byte length header, the one readEvents expects.
            lengthBuffer.reset();
            lengthBuffer.putInt(bytes.length);
            outputStream.write(lengthBuffer.array());
            outputStream.write(bytes);
            outputStream.flush();
        }
        catch (Exception | OutOfMemoryError e) {
            // Any failure, out-of-memory included, is logged and swallowed; the events taken above
            // are not put back.
            JalvibexLogger.logError(logTag, "Couldn't write events to file [" + filePath + "]", e);
        }
    }

    /**
     * Returns the list the next write drains; see snapshotEvents.
     */
    private ArrayList<T> activeEvents() {
        return snapshotEvents != null ? snapshotEvents : pendingEvents;
    }
}
