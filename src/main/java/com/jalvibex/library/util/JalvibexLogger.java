/*
 * Writes to logcat only while the static verbose flag is set, and records warnings, errors and
 * opted-in info messages as InternalLogEvent entries on the session's event recorder. Each event
 * carries the current video info's bundle id, or "unknown" when there is none, a JalvibexLogLevel
 * value and a "tag: message" text built with MessageFormat.
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;

public class JalvibexLogger {

    public static boolean verbose = false;
    /**
     * Last warning text per tag, used by warnOnce; entries are never removed.
     */
    private static final ConcurrentHashMap<String, String> lastMessages = new ConcurrentHashMap<>();

    /**
     * Suppresses only repeats of the latest message per tag: messages A, A, B, A for one tag
     * record A, B, A.
     */
    public static void warnOnce(String tag, String message) {
        if (!ObjectUtils.equals(lastMessages.get(tag), message)) {
            lastMessages.put(tag, message);
            logWarning(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (verbose) {
            Log.i(tag, message);
        }
    }

    /**
     * The once flag decides whether an event is recorded at all; without it this behaves like
     * logInfo.
     */
    public static void logInfoEvent(String tag, String message, boolean once) {
        logInfo(tag, message);
        if (once) {
            PersistentCompositeVideoInfo videoInfo = SessionManager.getInstance().getVideoInfo();
            InternalLogEvent logEvent = (InternalLogEvent) new InternalLogEvent()
                    .withBundleId(videoInfo == null ? "unknown" : videoInfo.getBundleId())
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(MessageFormat.format("{0}: {1}", tag, message));

            SessionManager.getInstance().getEventRecorder().addInternalLog(logEvent);
        }
    }

    public static void logDebug(String tag, String message) {
        if (verbose) {
            Log.d(tag, message);
        }
    }

    /**
     * Unlike info and debug, warnings are recorded whatever verbose is.
     */
    public static void logWarning(String tag, String message) {
        if (verbose) {
            Log.w(tag, message);
        }

        PersistentCompositeVideoInfo videoInfo = SessionManager.getInstance().getVideoInfo();
        InternalLogEvent logEvent = (InternalLogEvent) new InternalLogEvent()
                .withBundleId(videoInfo == null ? "unknown" : videoInfo.getBundleId())
                .withLevel(JalvibexLogLevel.Warning.getIntValue())
                .withMessage(MessageFormat.format("{0}: {1}", tag, message));

        SessionManager.getInstance().getEventRecorder().addInternalLog(logEvent);
    }

    /**
     * Returns the recorded event, or null for the unknown-host case.
     */
    public static InternalLogEvent logError(String tag, String message, Throwable throwable) {
        if (verbose) {
            if (throwable == null) {
                Log.e(tag, message);
            } else {
                Log.e(tag, message, throwable);
            }
        }

        // Unknown-host failures still reach logcat in verbose mode but are kept out of the
        // recorder.
        if (throwable instanceof UnknownHostException) {
            return null;
        }

        String logMessage;
        if (throwable == null) {
            logMessage = MessageFormat.format("{0}: {1}", tag, message);
        } else {
            // With a throwable, the message is extended with the CrashInfo text built for the
            // current thread.
            CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), throwable, true);
            logMessage = MessageFormat.format("{0}: {1}. Throwable: {2}", tag, message, crashInfo);
        }

        PersistentCompositeVideoInfo videoInfo = SessionManager.getInstance().getVideoInfo();

        InternalLogEvent logEvent = (InternalLogEvent) new InternalLogEvent()
                .withBundleId(videoInfo == null ? "unknown" : videoInfo.getBundleId())
                .withLevel(JalvibexLogLevel.Error.getIntValue())
                .withMessage(logMessage);

        SessionManager.getInstance().getEventRecorder().addInternalLog(logEvent);
        return logEvent;
    }
}
