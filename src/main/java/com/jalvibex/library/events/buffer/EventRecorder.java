/*
 * Routes each kind of recorded event to its own buffer and, on request, turns the buffered files
 * back into JSON. Add methods check the disk memory level first: most stop unless it is normal,
 * while internal logs and system general events stop only at Critical. A fragment's files are
 * opened together through openFiles, which resolves a path per buffer kind from a base path, and
 * endFragment sets a timestamp limit on every registered buffer so later events are deferred or
 * dropped. The write methods map fragment base paths to per-kind files and hand them to the
 * matching buffer; touch and network output first read a companion buffer to filter with.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.SystemTraceSource;
import com.jalvibex.library.events.pipeline.EventCollector;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EventRecorder {
    private static final String tag = EventRecorder.class.getSimpleName();
    private final TraceStore systemTraces;
    private final TraceStore userTraces;
    private final TouchEventBuffer touchEvents;
    private final GeneralEventBuffer systemGeneralEvents;
    private final GeneralEventBuffer userGeneralEvents;
    private final LogBuffer logs;
    private final NetworkEventBuffer networkEvents;
    private final NetworkEventBuffer networkEventsSupplements;
    /**
     * The internal log buffer is not registered here, so openFiles, closeAll and setTimestampLimit
     * skip it; its file is switched by rotateInternalLogFile.
     */
    private final HashMap<BufferKind, EventFileWriter> buffersByKind = new HashMap<>();
    private final InternalLogBuffer internalLogs;
    private final SkipFrameBuffer skippedFrames;

    public EventRecorder() {
        systemTraces = new TraceStore();
        userTraces = new TraceStore();
        touchEvents = new TouchEventBuffer();
        systemGeneralEvents = new GeneralEventBuffer();
        userGeneralEvents = new GeneralEventBuffer();
        logs = new LogBuffer();
        networkEvents = new NetworkEventBuffer();
        networkEventsSupplements = new NetworkEventBuffer();
        internalLogs = new InternalLogBuffer();
        skippedFrames = new SkipFrameBuffer();

        buffersByKind.put(BufferKind.SystemTraces, systemTraces);
        buffersByKind.put(BufferKind.UserTraces, userTraces);
        buffersByKind.put(BufferKind.TouchEvents, touchEvents);
        buffersByKind.put(BufferKind.SystemGeneralEvents, systemGeneralEvents);
        buffersByKind.put(BufferKind.UserGeneralEvents, userGeneralEvents);
        buffersByKind.put(BufferKind.Logs, logs);
        buffersByKind.put(BufferKind.NetworkEvents, networkEvents);
        buffersByKind.put(BufferKind.NetworkEventsSupplements, networkEventsSupplements);
        buffersByKind.put(BufferKind.SkippedFrames, skippedFrames);
        addDefaultTraces();
    }

    public void logMessage(String message) {
        // A null severity falls back to the log buffer's default level.
        addLog(message, null);
    }

    public void addLog(String message, JalvibexLogLevel severity) {
        // Logs are dropped unless the disk level is normal.
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        if (severity == null) {
            severity = logs.getDefaultLogLevel();
        }

        // With writePending false, a log that arrives with no file open or past the limit is
        // dropped.
        logs.record(new LogEvent().withLevel(severity.getIntValue())
                                  .withMessage(message), false);
    }

    public void addLogs(List<LogEvent> list) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        // The batch is dropped if no log file is open; see EventBuffer.addEvents.
        logs.addEvents(list);
    }

    public void addLogEvent(LogEvent logEvent) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        logs.record(logEvent, false);
    }

    public void addInternalLog(InternalLogEvent logEvent) {
        // Internal logs are refused only at Critical; writePending true keeps them for the next
        // file when none is open.
        if (SessionManager.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            return;
        }
        internalLogs.record(logEvent, true);
    }

    public void writeLogs(List<String> files, long headerLength, String outputFilePath) throws IOException {
        logs.writeLogEvents(resolvePaths(BufferKind.Logs, files), headerLength, outputFilePath);
    }

    /**
     * Collects the internal log files the media store lists, queues them for removal and returns
     * their events as a version 1 JSON document. On any failure the result still carries one event
     * describing the error, or an empty event if the logger returns none.
     */
    public String getInternalLogJson(List<String> files, long headerLength) throws IOException {
        InternalLogFile logFile = new InternalLogFile();
        logFile.version = 1;
        logFile.logs = new ArrayList<>();

        try {
            List<String> logFiles = toPaths(SessionManager.getInstance().getMediaStore().listInternalLogFiles(true));
            // Files are queued for removal before they are read, so they stay queued even if
            // reading fails.
            SessionManager.getInstance().getMediaStore().queueFilesForRemoval(logFiles);
            // readInternalLogFile waits for the last close of the internal log stream before
            // reading, and headerLength 0 keeps every event with a non-negative timestamp.
            InternalLogFile bufferFile = internalLogs.readInternalLogFile(logFiles, 0);
            logFile.logs.addAll(bufferFile.logs);
        }
        catch (Exception e) {
            InternalLogEvent event = JalvibexLogger.logError(tag, "Failed to get internal log for sending", e);

            if (event == null) {
                event = new InternalLogEvent();
            }

            logFile.logs.add(event);
        }

        return JsonUtils.toJsonString(logFile.toJsonObject());
    }

    public void addSystemGeneralEvent(GeneralEvent event, boolean writePending) {
        if (SessionManager.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            return;
        }
        // The caller chooses writePending here, while the other add methods pass false.
        systemGeneralEvents.record(event, writePending);
    }

    public void writeSystemGeneralEvents(List<String> files, long headerLength, String outputFilePath) throws IOException {
        systemGeneralEvents.writeEvents(resolvePaths(BufferKind.SystemGeneralEvents, files), headerLength, outputFilePath);
    }

    public void writeUserGeneralEvents(List<String> files, long headerLength, String outputFilePath) throws IOException {
        userGeneralEvents.writeEvents(resolvePaths(BufferKind.UserGeneralEvents, files), headerLength, outputFilePath);
    }

    public void addUserGeneralEvent(GeneralEvent event) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        // Parameter values that are not null, Boolean, String or numeric text are replaced in
        // place by their JsonUtils string form: an Integer 5 stays because "5" is numeric, while a
        // list value is converted.
        if (event != null && event.params != null) {
            for (Map.Entry<String, Object> property : event.params.entrySet()) {
                if (property.getValue() != null
                    && !(property.getValue() instanceof Boolean)
                    && !(property.getValue() instanceof String)
                    && !NumberUtils.isNumber(property.getValue().toString())) {
                    property.setValue(JsonUtils.valueToString(property.getValue(), false));
                }
            }
        }

        userGeneralEvents.record(event, false);
    }

    public boolean addTrace(String name, TraceEvent event) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return false;
        }

        // A name that starts with three underscores and has more after them goes to the system
        // traces with the prefix removed, so "___cpu" becomes "cpu"; a bare "___" stays a user
        // trace.
        if (name != null && name.startsWith("___") && name.length() > "___".length()) {
            return putTrace(name.substring("___".length()), event);
        }
        else {
            return userTraces.putEvent(name, event);
        }
    }

    public void writeUserTraces(List<String> files, long headerLength, String outputFilePath) throws IOException {
        userTraces.exportTraces(resolvePaths(BufferKind.UserTraces, files), headerLength, outputFilePath);
    }

    public Object getTraceValue(String name) {
        return systemTraces.getValue(name);
    }

    /**
     * At Critical disk level only the disk_memory_level trace is stored; other traces still reach
     * the listener, but they are not kept and the call returns false.
     */
    public boolean putTrace(String name, TraceEvent event) {
        // allow disk_memory_level value to pass under any circumstances
        if (!"disk_memory_level".equals(name)
            && SessionManager.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            systemTraces.notifyListener(name, event);
            return false;
        }
        // Runs before the value is stored, so the stored value is already shortened.
        normalizeXamarinView(name, event);
        return systemTraces.putEvent(name, event);
    }

    /**
     * For the wrapper type named here, case ignored, a "view" trace with a String value keeps only
     * the text after the last dot, so "App.Pages.Main" becomes "Main". A value with no dot, or one
     * ending in a dot, is left as is.
     */
    private static void normalizeXamarinView(String name, TraceEvent event) {
        if ("xamarin".equalsIgnoreCase(SessionManager.getInstance().getWrapperType()) && "view".equals(name)) {
            if (event != null && event.value instanceof String) {
                String viewName = ((String)event.value);
                int index = viewName.lastIndexOf('.');

                if (index >= 0 && index + 1 < viewName.length()) {
                    event.value = viewName.substring(index + 1);
                }
            }
        }
    }

    public void writeSystemTraces(List<String> files, long headerLength, String outputFilePath)  throws IOException {
        systemTraces.exportTraces(resolvePaths(BufferKind.SystemTraces, files), headerLength, outputFilePath);
    }

    /**
     * The listener also receives system traces refused at Critical disk level; see putTrace.
     */
    public void addSystemTraceListener(EventListener listener) {
        systemTraces.setListener(listener);
    }

    public long getSystemTraceLastTimestamp(List<String> files) throws IOException {
        return systemTraces.findLastTimestamp(resolvePaths(BufferKind.SystemTraces, files));
    }

    public void setTimestampLimit(long timestampLimit) {
        // Applies the limit to every registered buffer; each buffer's addEvent then defers or
        // drops events stamped after it.
        for (EventFileWriter eventBuffer : buffersByKind.values()) {
            eventBuffer.setTimestampLimit(timestampLimit);
        }
    }

    /**
     * Opens a file for every registered buffer under basePath. With force true, each EventBuffer
     * closes any open file, re-stamps its deferred events with timestampLimit, writes them to the
     * new file and clears its limit.
     */
    public void openFiles(String basePath, long timestampLimit, boolean writePending) {
        ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();

        for (Map.Entry<BufferKind, EventFileWriter> entry : buffersByKind.entrySet()) {
            String filePath = BufferKind.resolvePath(entry.getKey(), resourceStore, basePath);
            entry.getValue().open(filePath, timestampLimit, writePending, true);
        }
    }

    /**
     * A fragment starts by opening its files and ends by a limit, not by closing them, so events
     * after the limit can wait for the next fragment's files.
     */
    public void startFragment(String basePath, long timestampLimit, boolean writePending) {
        openFiles(basePath, timestampLimit, writePending);
    }

    public void endFragment(long timestampLimit) {
        // Only sets the limit; files stay open until the next openFiles or closeAll.
        setTimestampLimit(timestampLimit);
    }

    public void rotateInternalLogFile(boolean force) {
        // The file name is built from the current time in milliseconds, so each rotation gets a
        // new file.
        String filePath = SessionManager.getInstance().getMediaStore().getLogPath(String.valueOf(System.currentTimeMillis()));

        // The file name is registered only when open succeeds; without force an already open file
        // is kept and nothing is registered.
        if (internalLogs.open(filePath, null, true, force)) {
            SessionManager.getInstance().getMediaStore().registerFileName(FilenameUtils.getName(filePath));
        }
    }

    /**
     * Compares file names only, so filePath is matched as a bare name; the result is false when no
     * internal log file is open.
     */
    public boolean isInternalLogFile(String filePath) {
        if (internalLogs == null) {
            return false;
        }

        String currentInternalLogFilePath = internalLogs.getFilePath();
        return currentInternalLogFilePath != null && ObjectUtils.equals(FilenameUtils.getName(currentInternalLogFilePath), filePath);
    }

    /**
     * For event buffers, close queues its stream close on the background executor and returns
     * without waiting.
     */
    public void closeAll() {
        for (EventFileWriter eventBuffer : buffersByKind.values()) {
            eventBuffer.close();
        }
    }

    public void addTouchEvent(TouchEvent touch) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        touchEvents.record(touch, false);
    }

    public void writeTouchEvents(List<String> files, long headerLength, String outputFilePath) throws IOException {
        // Skipped frames are read first, after their stream has finished closing, and handed to
        // SkipFrameFilter to filter the touches.
        List<SkipFrameEvent> reports = skippedFrames.readSkipFrames(resolvePaths(BufferKind.SkippedFrames, files), headerLength);
        touchEvents.writeTouchEvents(resolvePaths(BufferKind.TouchEvents, files), headerLength, outputFilePath, reports);
    }

    public void addSystemTraceSource(SystemTraceSource traceSource) {
        systemTraces.setTraceProvider(traceSource);
    }

    public void addSkippedFrame(SkipFrameEvent skippedFrame) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        skippedFrames.record(skippedFrame, false);
    }

    public void addNetworkEvent(NetworkEvent event) {
        if (!DiskMemoryLevel.isNormal(SessionManager.getInstance().getDiskMemoryLevel())) {
            return;
        }

        if (event.custom != null) {
            // Copies no_body_reason out of the custom part so it is stored on the event itself.
            event.no_body_reason = event.custom.no_body_reason;
        }

        // Supplements go to their own buffer and meet the main events only when writeNetworkEvents
        // builds the output.
        if (event.isSupplement) {
            networkEventsSupplements.record(event, false);
        } else {
            networkEvents.record(event, false);
        }
    }

    public void writeNetworkEvents(List<String> files, long headerLength, String outputFilePath) throws IOException {
        // All supplements are read into memory first, and the resulting list becomes the
        // NetworkEventMerger filter applied to the main events as they are written.
        EventCollector<NetworkEvent> reports = new EventCollector<>();
        networkEventsSupplements.readEvents(resolvePaths(BufferKind.NetworkEventsSupplements, files), headerLength, reports);
        networkEvents.writeNetworkEvents(resolvePaths(BufferKind.NetworkEvents, files), headerLength, outputFilePath, reports.getEvents());
    }

    private List<String> toPaths(File[] files) {
        List<String> list = new ArrayList<>(files.length);

        for (File file : files) {
            list.add(file.getPath());
        }

        return list;
    }

    /**
     * Maps each fragment base path to this kind's file path, in the same order.
     */
    private List<String> resolvePaths(BufferKind kind, List<String> basePaths) {
        ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();
        List<String> result = new ArrayList<>(basePaths.size());

        for (int i = 0; i < basePaths.size(); ++i) {
            result.add(BufferKind.resolvePath(kind, resourceStore, basePaths.get(i)));
        }

        return result;
    }

    private void addDefaultTraces() {
        Trace trace;

        trace = new Trace().withType(Trace.Type.String.toString())
                           .withName("view");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("cpu");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("app_cpu");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("ram_mem_system_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("disk_mem_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("sd_card_total");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("sd_card_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString())
                           .withName("network");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString())
                           .withName("app_state");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString())
                           .withName("orientation");
        systemTraces.addTrace(trace);
    }

    private enum BufferKind {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames;

        /**
         * Each kind has its own resource-store path for a given base path.
         */
        public static String resolvePath(BufferKind kind, ResourceStore resourceStore, String basePath) {
            switch (kind) {
                case UserTraces: return resourceStore.getUserTracesPath(basePath);
                case SystemTraces: return resourceStore.getSystemTracesPath(basePath);
                case TouchEvents: return resourceStore.getTouchesPath(basePath);
                case UserGeneralEvents: return resourceStore.getUserGeneralEventsPath(basePath);
                case SystemGeneralEvents: return resourceStore.getSystemGeneralEventsPath(basePath);
                case Logs: return resourceStore.getLogsPath(basePath);
                case InternalLogs: return resourceStore.getInternalLogsPath(basePath);
                case NetworkEvents: return resourceStore.getNetworkEventsPath(basePath);
                case NetworkEventsSupplements: return resourceStore.getNetworkEventsSupplementsPath(basePath);
                case SkippedFrames: return resourceStore.getSkippedFramesPath(basePath);
            }

            return null;
        }
    }

    public enum AppState {
        Foreground ("foreground"),
        Background("background");

        private String value;

        AppState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matches the lower-case value, case-sensitively, and returns null for anything else, so
         * "Foreground" gives null.
         */
        public static AppState fromString(String value) {
            for (AppState state : values()) {
                if (state.toString().equals(value)) {
                    return state;
                }
            }

            return null;
        }
    }

    public enum ActivityState {
        Paused ("paused"),
        Active ("active");

        private String value;

        ActivityState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
