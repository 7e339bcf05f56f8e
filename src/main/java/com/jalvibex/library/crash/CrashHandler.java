/*
 * Installs a process-wide uncaught-exception handler that turns each crash into a CrashInfo,
 * passes it to a listener, then hands the crash to the handler that was installed before. A crash
 * is dropped when no listener is set, when its exception name contains JavaProxyThrowable, or when
 * all its signatures are already in the blacklist, which is loaded lazily from the session store
 * under a lock. forwardCrash sends a caught Throwable through the same path, optionally without
 * calling the earlier handler.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;

public class CrashHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();

    private final Object lock = new Object();

    private CrashBlacklist blacklist;

    public interface CrashListener {
        void onCrash(CrashInfo crash);
    }

    private CrashListener listener;

    private UncaughtHandler uncaughtHandler;

    private class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured at construction; null when no default handler was installed, in which case
         * reportCrash only processes the crash.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;

        public UncaughtHandler() {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            reportCrash(t, e, true);
        }

        public void reportCrash(Thread t, Throwable e, boolean allowDefault)
        {
            processCrash(t, e);
            // forwardCrash can pass false to report a crash without handing it to the earlier
            // handler.
            if (allowDefault && this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(t, e);
            }
        }

        private void processCrash(Thread t, Throwable e)
        {
            if (CrashHandler.this.listener == null) {
                return;
            }

            try {
                CrashInfo crash = new CrashInfo(t, e, false);

                if (!StringUtils.isNullOrEmpty(crash.exception.name) && crash.exception.name.contains("JavaProxyThrowable")) {
                    JalvibexLogger.logInfoEvent(CrashHandler.TAG, "Got JavaProxyThrowable. Ignoring.", true);
                    return;
                }

                // containsAll is true for an empty signature collection, so a crash with no
                // signatures is also skipped.
                if (CrashHandler.this.getBlacklist().signatures.containsAll(crash.signatures)) {
                    JalvibexLogger.logInfoEvent(CrashHandler.TAG, "Got crash from black list", true);
                    return;
                }

                // The timestamp is set only for crashes that pass both filters, just before the
                // listener runs.
                crash.timestamp = System.currentTimeMillis();
                CrashHandler.this.listener.onCrash(crash);
            } catch (Exception | OutOfMemoryError exc) {
                JalvibexLogger.logError(CrashHandler.TAG, "Failed to handle crash", exc);
            }
        }
    }

    public CrashHandler() {
        uncaughtHandler = new UncaughtHandler();
        // Avoids wrapping an instance already installed, which would chain handlers and report
        // each crash twice: this handler is then not installed, and chains to the handler that
        // the installed one wraps, so forwardCrash still reports through this instance.
        if (uncaughtHandler.defaultHandler instanceof UncaughtHandler) {
            uncaughtHandler.defaultHandler = ((UncaughtHandler) uncaughtHandler.defaultHandler).defaultHandler;
        } else {
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
    }

    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    private CrashBlacklist getBlacklist() {
        synchronized (lock) {
            ensureBlacklist();
        }

        return this.blacklist;
    }

    /**
     * A null or empty list returns before the blacklist is loaded; otherwise the whole merged set
     * is saved to the session store under the lock.
     */
    public void addSignatures(ArrayList<String> signatures) {
        if (CollectionUtils.isEmpty(signatures)) {
            return;
        }

        synchronized (lock) {
            ensureBlacklist();
            blacklist.signatures.addAll(signatures);
            SessionManager.getInstance().getSessionStore().setCrashSignatureBlackList(blacklist);
        }
    }

    /**
     * Callers hold lock; the store is read only the first time, so later changes made directly in
     * the store are not seen.
     */
    private void ensureBlacklist() {
        if (blacklist == null) {
            blacklist = SessionManager.getInstance().getSessionStore().getCrashSignatureBlackList();
            if (blacklist == null) {
                blacklist = new CrashBlacklist();
            }
        }
    }

    public void forwardCrash(Thread t, Throwable e, boolean allowDefault) {
        uncaughtHandler.reportCrash(t, e, allowDefault);
    }
}
