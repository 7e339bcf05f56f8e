/*
 * Keeps window-focus, foreground and dialog-close timestamps that callers on several threads can
 * read and update. Each timestamp has its own lock object, so updating one never waits on another.
 * Timestamps stay at 0 until first set. The NotOnlyDialog timestamp and its listener share one
 * lock, so the listener sees the new value as it fires.
 */
package com.jalvibex.library.data;

public class JalvibexState {
    private boolean mAppWindowHasFocus;
    private long mLastAppWindowFocusedTimestamp;
    /**
     * Guards both mAppWindowHasFocus and mLastAppWindowFocusedTimestamp, keeping the flag and
     * timestamp consistent.
     */
    private final Object mLastAppWindowFocusedTimestampSyncObject = new Object();
    private long mLastCloseDialogTimestamp;
    private final Object mLastCloseDialogTimestampSyncObject = new Object();
    private long mLastAppGoToForegroundTimestamp;
    private final Object mLastAppGoToForegroundTimestampSyncObject = new Object();
    private NotOnlyDialogClosedListener mNotOnlyDialogClosedListener;
    private final Object mLastCloseNotOnlyDialogTimestampSyncObject = new Object();
    private long mLastCloseNotOnlyDialogTimestamp;

    public void setAppWindowHasFocus(boolean appWindowHasFocus) {
        synchronized (this.mLastAppWindowFocusedTimestampSyncObject) {
            // Only a change from unfocused to focused stamps the time: true at 100 sets 100, true
            // again at 200 keeps 100, and false then true at 300 sets 300.
            if (appWindowHasFocus && !this.mAppWindowHasFocus) {
                this.mLastAppWindowFocusedTimestamp = System.currentTimeMillis();
            }

            this.mAppWindowHasFocus = appWindowHasFocus;
        }
    }

    public long getLastAppWindowFocusedTimestamp() {
        synchronized (this.mLastAppWindowFocusedTimestampSyncObject) {
            return this.mLastAppWindowFocusedTimestamp;
        }
    }

    public long getCloseNotOnlyDialogTimestamp() {
        synchronized (this.mLastCloseNotOnlyDialogTimestampSyncObject) {
            return this.mLastCloseNotOnlyDialogTimestamp;
        }
    }

    public void updateCloseNotOnlyDialogTimestamp() {
        synchronized (this.mLastCloseNotOnlyDialogTimestampSyncObject) {
            this.mLastCloseNotOnlyDialogTimestamp = System.currentTimeMillis();

            if (this.mNotOnlyDialogClosedListener != null) {
                this.mNotOnlyDialogClosedListener.onNotOnlyDialogClosed();
            }
        }
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        synchronized (this.mLastCloseNotOnlyDialogTimestampSyncObject) {
            this.mNotOnlyDialogClosedListener = listener;
        }
    }

    public void setLastAppGoToForegroundTimestamp(long timestamp) {
        synchronized (this.mLastAppGoToForegroundTimestampSyncObject) {
            // Unlike the other timestamps, the caller supplies this value instead of it being read
            // from the clock.
            this.mLastAppGoToForegroundTimestamp = timestamp;
        }
    }

    public long getLastAppGoToForegroundTimestamp() {
        synchronized (this.mLastAppGoToForegroundTimestampSyncObject) {
            return this.mLastAppGoToForegroundTimestamp;
        }
    }

    public long getLastCloseDialogTimestamp() {
        synchronized (this.mLastCloseDialogTimestampSyncObject) {
            return this.mLastCloseDialogTimestamp;
        }
    }

    public void updateCloseDialogTimestamp() {
        synchronized (this.mLastCloseDialogTimestampSyncObject) {
            this.mLastCloseDialogTimestamp = System.currentTimeMillis();
        }
    }
}
