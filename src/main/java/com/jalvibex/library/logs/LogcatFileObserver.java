/*
 * Turns new output in the logcat file into LogEvent records each time the watched file changes.
 * Each pass reads the file backwards; non-blank lines gather in a buffer until a blank line closes
 * a record that has a bracketed header, and parseEvent converts it into a timestamped, levelled
 * event. Reading stops at the first record older than minTimestamp or equal to the newest record
 * seen on the previous pass, so a pass yields only what was appended since. Collected events are
 * put back in file order and handed to LogcatManager.dispatch, while a ResultFuture lets other
 * threads wait for the pass to end.
 */
package com.jalvibex.library.logs;

import android.os.FileObserver;
import android.text.TextUtils;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.ResultFuture;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ReversedLinesFileReader;

class LogcatFileObserver extends FileObserver {

    private static final String TAG = LogcatFileObserver.class.getSimpleName();
    /**
     * One cursor reused by every parseNumber call in parseEvent; each call continues from the
     * position the previous call left.
     */
    private final ParseCursor cursor = new ParseCursor();
    private final String filePath;

    /**
     * Records with an earlier timestamp are never collected; LogcatManager passes the time capture
     * was enabled.
     */
    private final long minTimestamp;
    /**
     * Guards only task, so getTask and finishTask agree on the current pass's future.
     */
    private final Object lock = new Object();
    private ResultFuture<Void> task;
    /**
     * Copy of the newest record seen on the previous pass; isNewEvent uses it as the stop mark for
     * the next backward read.
     */
    private LogEvent lastEmitted;
    /**
     * Most recent event parseEvent built; a record without a header borrows its timestamp.
     */
    private LogEvent lastParsed;

    /**
     * When true, the header line is cut down to its '[' plus the text after the time fields before
     * it is joined into the message.
     */
    private boolean stripPrefix;

    LogcatFileObserver(String path, int mask, long minTimestamp) throws IOException {
        super(path, mask);
        this.filePath = path;
        this.minTimestamp = minTimestamp;
    }

    void setStripPrefix(boolean stripPrefix) {
        this.stripPrefix = stripPrefix;
    }

    /**
     * Runs for any event and path the observer reports, and rereads the file from its end each
     * time.
     */
    @Override
    public void onEvent(int event, String path) {
        ReversedLinesFileReader reader = null;
        synchronized (lock) {
            // A fresh future per pass, so awaitFileObserver waits for the pass now running rather
            // than one already finished.
            task = new ResultFuture<>();
        }
        try {
            List<String> buffer = new ArrayList<>();
            LogEvent firstEvent = null;
            List<LogEvent> collector = new ArrayList<>();
            // Headers are parsed without a year, so the current year is supplied for every record.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            File file = new File(filePath);
            if (!file.exists()) {
                JalvibexLogger.warnOnce(TAG, "File doesn't exist: " + filePath);
                return;
            } else {
                // Reads lines from last to first in 4096-byte blocks, decoding UTF-8.
                reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isEmpty()) {
                        // Inserting at index 0 keeps each record's lines in top-to-bottom order
                        // while the file is read upward.
                        buffer.add(0, line);
                    } else if (buffer.size() > 0) {
                        int bracketedLine = LogLineParser.findBracketedLine(buffer);
                        if (bracketedLine == -1) {
                            // With no header yet, the blank line is part of a message body, so it
                            // is kept and reading goes on upward.
                            buffer.add(0, line);
                        } else {
                            LogEvent logEvent = parseEvent(buffer, currentYear);
                            if (logEvent == null) {
                                // An unparsable record is dropped and reading continues above it.
                                buffer.clear();
                            } else {
                                if (firstEvent == null)
                                    firstEvent = logEvent;

                                // Everything above an old or already seen record was handled on an
                                // earlier pass, so the backward read ends here.
                                if (!isNewEvent(logEvent)) {
                                    buffer.clear();
                                    break;
                                } else {
                                    collector.add(logEvent);
                                    buffer.clear();
                                }
                            }
                        }
                    }
                }
            }

            FileSystemUtils.closeQuietly(reader);
            reader = null;
            // Lines left over come from the file's first record, which has no blank line above it;
            // after a break the buffer was cleared, so nothing is parsed here.
            if (buffer.size() > 0) {
                LogEvent logEvent = parseAndCollect(buffer, collector, currentYear);
                if (logEvent != null && firstEvent == null)
                    firstEvent = logEvent;
            }

            // firstEvent is the newest record found, because reading runs backwards. A copy is
            // kept, since the filter may edit the dispatched record.
            lastEmitted = firstEvent == null ? null : new LogEvent(firstEvent.timestamp).withMessage(firstEvent.message).withLevel(firstEvent.level);
            // collector was filled newest first; reversing gives oldest-first order for dispatch.
            Collections.reverse(collector);
            LogcatManager.getInstance().dispatch(collector);
        } catch (Exception | OutOfMemoryError e) {
            // Unreadable or unparsable logcat output is skipped.
        } finally {
            // Closes the reader only when an exception left it open; the normal path already
            // closed it and set it to null.
            FileSystemUtils.closeQuietly(reader);
            // Runs on every exit, including the early return for a missing file, so a waiter on
            // the task is released each pass.
            finishTask();
        }
    }

    /**
     * Returns the latest pass's future, or null before the first event arrives.
     */
    Future<?> getTask() {
        synchronized (lock) {
            return task;
        }
    }

    private void finishTask() {
        synchronized (lock) {
            task.set(null);
        }
    }

    /**
     * Adds the parsed record to collector only when isNewEvent accepts it; the result is null only
     * when parsing failed.
     */
    private LogEvent parseAndCollect(List<String> messages, List<LogEvent> collector, int currentYear) {
        LogEvent event = parseEvent(messages, currentYear);
        if (event != null) {
            // An old or already emitted record is still returned, so it can end the next pass.
            if (!isNewEvent(event)) {
                return event;
            }

            collector.add(event);
        }
        return event;
    }

    /**
     * Builds one LogEvent from a record's lines in file order. The header's first six number runs
     * are read as month, day, hour, minute, second and milliseconds. The month is reduced by one
     * before TimeUtils.toMillis, so a header month of 1 is passed as 0. The message is all lines
     * joined with the platform line separator, header included.
     */
    private LogEvent parseEvent(List<String> messages, int currentYear) {
        try {
            LogEvent event;
            int headerPosition = LogLineParser.findBracketedLine(messages);
            // A record without a bracketed header reuses the previous record's timestamp and gets
            // no level here; with no previous record it is dropped.
            if (headerPosition == -1) {
                JalvibexLogger.logWarning(TAG, "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), messages) + "]");
                if (lastParsed == null) {
                    return null;
                } else {
                    event = new LogEvent(lastParsed.timestamp);
                }
            } else {
                String bracketedLine = messages.get(headerPosition);
                // Lowercased so that a "0X" prefix matches the "0x" that parseNumber checks.
                char[] stringBuffer = bracketedLine.toLowerCase(Locale.ENGLISH).toCharArray();
                LogLineParser.parseNumber(stringBuffer, 0, cursor);
                Integer month = cursor.value;
                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                Integer day = cursor.value;

                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                Integer hour = cursor.value;
                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                Integer minute = cursor.value;
                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                Integer second = cursor.value;

                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                Integer milliseconds = cursor.value;

                // Any of the six time values missing means the header is malformed, and the record
                // is dropped.
                if (month == null || day == null || hour == null || minute == null || second == null || milliseconds == null) {
                    JalvibexLogger.logWarning(TAG, "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), messages) + "]");
                    return null;
                }

                long timestamp = TimeUtils.toMillis(currentYear, month - 1, day, hour, minute, second, milliseconds);
                event = new LogEvent(timestamp);
                if (stripPrefix) {
                    // The header is rewritten from the original, unlowered text: its first
                    // character is kept and the rest resumes at cursor.position, after the
                    // milliseconds.
                    messages.set(headerPosition, LogLineParser.keepFirstCharFrom(bracketedLine, cursor.position));
                }

                // PID, TID.
                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                LogLineParser.parseNumber(stringBuffer, cursor.position, cursor);
                // Level symbol is the first non-space character after the thread id.
                Character level = LogLineParser.findNextNonSpace(stringBuffer, cursor.position);
                // An assert line ("A") has no level of its own and is recorded as an error.
                JalvibexLogLevel logLevel = JalvibexLogLevel.fromLogcatSymbol(level);
                // Whenever fromLogcatSymbol returns null, Error's int value is stored instead.
                event.level = (logLevel == null ? JalvibexLogLevel.Error : logLevel).getIntValue();
            }

            event.message = TextUtils.join(StringUtils.getLineSeparator(), messages);
            // Set for headerless records too, so their timestamp can be borrowed by the next
            // headerless one.
            lastParsed = event;
            return event;
        } catch (Exception e) {
            // Any exception, such as a number too large for an int, drops the record; its raw text
            // is passed to Jalvibex.log instead.
            JalvibexLogger.logError(TAG, "Failed to parse logcat message: " + messages, e);
            if (messages != null)
                Jalvibex.log(TextUtils.join(StringUtils.getLineSeparator(), messages));
            return null;
        }
    }

    /**
     * Accepts a record at or after minTimestamp that is not equal to lastEmitted; e.g. with
     * minTimestamp 1000, a record at 999 is rejected and one at 1000 is accepted unless it equals
     * lastEmitted.
     */
    private boolean isNewEvent(LogEvent logEvent) {
        return logEvent.timestamp >= minTimestamp && (lastEmitted == null || !lastEmitted.equals(logEvent));
    }
}
