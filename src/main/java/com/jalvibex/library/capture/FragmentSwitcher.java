/*
 * Cuts the capture into time-based fragments on the upload executor. start() schedules
 * switchFragment(true) at once and then every key-frame interval in seconds. stop() closes the
 * last fragment with switchFragment(false) before cancelling the schedule. Each switch first
 * stores the previous fragment's duration in its VideoInfoItem. It then either opens a new
 * fragment (path, event-recorder fragment, info entry and empty file) or only ends the event
 * fragment. All three methods synchronize on the instance, so a scheduled switch and stop() cannot
 * interleave, and currentPath holds the open fragment between switches.
 */
package com.jalvibex.library.capture;

import android.support.annotation.NonNull;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.FileSystemUtils;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Splits screen capture into chunks and attaches events to it.
 */
class FragmentSwitcher {

    private static final String logTag = FragmentSwitcher.class.getSimpleName();

    private final ScreenCapture screenCapture;
    private ScheduledFuture<?> updateFuture;
    private String currentPath;

    public FragmentSwitcher(@NonNull ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
    }

    /**
     * The closing switch must run before updateFuture is cleared, because switchFragment returns
     * at once when updateFuture is null. In the other order the last fragment would get no
     * duration and no end event.
     */
    synchronized void stop() {
        switchFragment(false);
        if (updateFuture != null) {
            updateFuture.cancel(false);
            updateFuture = null;
        }
    }

    /**
     * A second call while scheduled does nothing. The interval is read once here, so a changed
     * key-frame interval applies only after stop() and start().
     */
    synchronized void start() {
        if (updateFuture != null) {
            return;
        }

        long interval = SessionManager.getInstance().getVideoSettings().getKeyFrameInterval();
        updateFuture = SessionManager.getInstance().getUploadExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                switchFragment(true);
            }
        }, 0, interval, TimeUnit.SECONDS);
    }

    /**
     * Exceptions and OutOfMemoryError are logged and swallowed, so the periodic task keeps
     * running; a task run by scheduleAtFixedRate that throws suppresses all its later runs.
     */
    private synchronized void switchFragment(boolean newFragment) {
        try {
            if (updateFuture == null) {
                return;
            }

            long currentTimestamp = System.currentTimeMillis();
            boolean isFirst = screenCapture.isFirstFrame();
            if (!isFirst) {
                // Duration runs from the previous fragment's start to this switch. For example,
                // lastTimestamp 10000 and now 15000 give 5000 ms. It is skipped while
                // screenCapture reports the first frame.
                long durationMs = currentTimestamp - screenCapture.getLastTimestamp();

                VideoInfoItem videoInfoItem = screenCapture.getVideoInfo().get(currentPath);
                if (videoInfoItem == null) {
                    JalvibexLogger.logWarning(logTag, "Didn't find VideoInfoItem for path [" + currentPath + "] in updateVideoInfoItem() method. " + "durationMs = " + durationMs);
                } else {
                    videoInfoItem.DurationMs = durationMs;
                    // Written back so the changed duration is stored.
                    screenCapture.getVideoInfo().put(currentPath, videoInfoItem);
                }
                SessionManager.getInstance().updateDiskMemoryLevel(false);
            }

            SessionManager manager = SessionManager.getInstance();
            if (newFragment) {
                String format = manager.getVideoSettings().getFormat();
                // The same timestamp names the new fragment, starts its event fragment and becomes
                // lastTimestamp, so the next duration is measured from one instant.
                currentPath = manager.getMediaStore().getVideoFragmentPath(currentTimestamp, format, true);
                manager.getEventRecorder().startFragment(currentPath, currentTimestamp, isFirst);
                VideoInfoItem videoInfoItem = new VideoInfoItem(currentTimestamp, false, manager.getVideoSettings().getOrientation(), manager.getDiskMemoryLevel());
                screenCapture.getVideoInfo().put(currentPath, videoInfoItem);
                FileSystemUtils.createFile(new File(currentPath), true);
                screenCapture.setLastTimestamp(currentTimestamp);
            } else {
                manager.getEventRecorder().endFragment(currentTimestamp);
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(logTag, "switchEventsFragments() failed", e);
        }
    }
}
