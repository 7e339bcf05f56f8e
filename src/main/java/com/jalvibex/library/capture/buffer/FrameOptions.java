package com.jalvibex.library.capture.buffer;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.DiskMemoryLevel;

/**
 * Wrapper around different kinds of session hints that might affect current frame recording.
 */
public class FrameOptions {

    /**
     * A snapshot taken at update time; it does not track later session changes.
     */
    public boolean isRestricted; // session is paused
    public DiskMemoryLevel diskLevel;

    /**
     * Called before each frame, so the options describe the state when that frame arrived.
     */
    public void update(SessionManager session) {
        isRestricted = session.isPaused();
        diskLevel = session.getDiskMemoryLevel();
    }

    /**
     * Returns true when the disk memory level is normal and recording is not restricted.
     */
    public boolean isDiskNormal() {
        // A paused session counts as not normal even when disk space is fine.
        return DiskMemoryLevel.isNormal(diskLevel) && !isRestricted;
    }
}
