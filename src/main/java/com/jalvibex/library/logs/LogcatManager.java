/*
 * Process-wide switch for logcat capture. enable submits a start to the session's background
 * executor, which runs a logcat child process writing records of the configured level and above
 * into a file and starts a LogcatFileObserver that parses that file as it grows. disable cancels a
 * pending start, destroys the process and stops the observer. Parsed records return through
 * dispatch and reach the session's event recorder, either directly or through an optional
 * LogFilter. State changes happen under lock, while running, startTime and filter are volatile so
 * they can be read outside it.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.capture.ScreenCapture;
import com.jalvibex.library.events.TraceEventProvider;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.FileSystemUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class LogcatManager implements TraceEventProvider {
    private static final String TAG = LogcatManager.class.getSimpleName();
    private static LogcatManager instance;

    private final Object lock = new Object();

    /**
     * Read once per dispatch into a local, so a concurrent setFilter applies to whole batches.
     */
    private volatile LogFilter filter;
    private LogcatFileObserver fileObserver;
    /**
     * Pending background start; while it is set, enable does not submit another one, and
     * startLogcat clears it when done.
     */
    private Future<?> startTask;
    private Process logcatProcess;
    private volatile boolean running;
    /**
     * Reset on every enable and handed to the observer as its minimum timestamp, so records logged
     * before enabling are skipped.
     */
    private volatile long startTime;

    public static LogcatManager getInstance() {
        if (instance == null) {
            synchronized (ScreenCapture.class) {
                if (instance == null) {
                    instance = new LogcatManager();
                }
            }
        }

        return instance;
    }

    private LogcatManager() {
    }

    /**
     * Does nothing while already running; the start itself runs on the background executor, off
     * the caller's thread.
     */
    @Override
    public void enable() {
        synchronized (lock) {
            if (running)
                return;

            running = true;
            startTime = System.currentTimeMillis();

            // A start that is already queued will find running true and proceed, so none is
            // submitted again.
            if (logcatProcess != null || startTask != null)
                return;

            startTask = SessionManager.getInstance().getBackgroundExecutor().submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Failures are only logged; running stays true, so later enable
                                // calls return early until disable runs.
                                startLogcat();
                            } catch (Exception | OutOfMemoryError e) {
                                JalvibexLogger.logError(TAG, "Failed to start logcat listening.", e);
                            }
                        }
                    });
        }
    }

    /**
     * Cancels a queued start without interrupting one in progress; a startLogcat already waiting
     * for lock then finds running false and returns.
     */
    @Override
    public void disable() {
        synchronized (lock) {
            if (!running)
                return;

            if (startTask != null) {
                startTask.cancel(false);
                startTask = null;
            }

            running = false;

            if (logcatProcess != null) {
                logcatProcess.destroy();
                logcatProcess = null;
            }

            if (fileObserver != null) {
                // The observer object is kept, so awaitFileObserver can still wait on its last
                // pass; the next startLogcat replaces it.
                fileObserver.stopWatching();
            }
        }
    }

    /**
     * Blocks the caller until the observer's current pass has dispatched, ignoring any exception
     * from the wait. lock is held throughout, so enable and disable block meanwhile.
     */
    public void awaitFileObserver() {
        synchronized (lock) {
            if (fileObserver != null) {
                Future<?> task = fileObserver.getTask();
                if (task != null) {
                    try {
                        task.get();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Returns null: this provider offers no trace events.
        return null;
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    /**
     * Without a filter the whole batch goes to the recorder at once; with one, each event goes to
     * the filter together with listener, which records what the filter hands on.
     */
    void dispatch(List<LogEvent> collector) {
        LogFilter filterToUse = filter;
        if (filterToUse == null) {
            SessionManager.getInstance().getEventRecorder().addLogs(collector);
        } else {
            for (LogEvent event : collector) {
                filterToUse.filter(event, listener);
            }
        }
    }

    /**
     * Rechecks running under lock, since disable may have run after the start was submitted.
     */
    private void startLogcat() {
        synchronized (lock) {
            try {
                if (!running || logcatProcess != null)
                    return;

                String logcatFilePath = SessionManager.getInstance().getMediaStore().getLogcatFilePath();
                // A failure to create the file is only logged; watching and logcat still start on
                // that path.
                if (!FileSystemUtils.createFile(new File(logcatFilePath), true)) {
                    JalvibexLogger.logWarning(TAG, "Failed to create logcat file with path [" + logcatFilePath + "]");
                }

                // The observer starts watching before logcat is launched, so the first writes to
                // the file raise MODIFY events.
                fileObserver = new LogcatFileObserver(logcatFilePath, FileObserver.MODIFY, startTime);
                fileObserver.setStripPrefix(true);
                fileObserver.startWatching();

                // The configured report level becomes logcat's filter spec "*:" plus its symbol,
                // e.g. "*:W" keeps warnings and above from every tag.
                char logcatSymbol = SessionManager.getInstance().getReportConfig().getLogLevel().getLogcatSymbol();

                // "-v long" writes each record as a bracketed header, its message lines and a
                // blank line, which is the layout LogcatFileObserver parses.
                logcatProcess = Runtime.getRuntime().exec(new String[] {
                        "logcat", "-v", "long",
                        "-f", logcatFilePath,
                        "*:" + logcatSymbol
                });
            } catch (Exception e) {
                JalvibexLogger.logError(TAG, "Failed to start Logcat process", e);
            }

            // Cleared even after a failed start, so an enable that follows a disable can submit a
            // new start.
            startTask = null;
        }
    }

    /**
     * Receives what a LogFilter passes on and records only LogEvent instances; other JalvibexLog
     * types are ignored.
     */
    private final LogListener listener = new LogListener() {
        @Override
        public void onLog(JalvibexLog log) {
            if (log instanceof LogEvent) {
                SessionManager.getInstance().getEventRecorder().addLogEvent((LogEvent)log);
            }
        }
    };
}
