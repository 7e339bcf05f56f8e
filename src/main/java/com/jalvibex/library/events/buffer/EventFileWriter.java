/*
 * Holds the file state shared by the event buffers and schedules background writes and closes.
 * scheduleWrite, which EventBuffer calls with lock held, submits one writeToFile task and then
 * submits no other until that task sets dirty back to true, or until the target path changes.
 * close in subclasses runs closeStream on the background executor and keeps its future, which
 * waitForClose blocks on before files are read back.
 */
package com.jalvibex.library.events.buffer;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class EventFileWriter {
    protected final Object lock = new Object();
    protected OutputStream outputStream;
    protected volatile Future closeFuture;
    protected volatile Long timestampLimit;
    protected volatile String filePath;
    /**
     * False while a write is queued whose batch has not yet been taken; writeToFile sets it back
     * to true once it has taken its events.
     */
    protected volatile boolean dirty = true;
    protected final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    private volatile String lastWrittenPath;

    protected EventFileWriter() {
        // Marks position 0 so writeToFile can reset the buffer before each header.
        lengthBuffer.mark();
    }

    public void setTimestampLimit(long timestampLimit) {
        this.timestampLimit = timestampLimit;
    }

    public String getFilePath() {
        return filePath;
    }

    public abstract boolean open(String filePath, Long timestampLimit, boolean writePending, boolean force);

    public abstract void close();

    protected boolean isBeforeLimit(Event event) {
        // A null limit accepts every event; otherwise the limit is inclusive, so a limit of 5000
        // accepts 5000 and rejects 5001.
        return timestampLimit == null || event.timestamp <= timestampLimit;
    }

    protected void closeStream() {
        if (outputStream == null) {
            return;
        }

        try {
            outputStream.close();
        }
        catch (IOException ignored) {
        }

        outputStream = null;
    }

    protected void waitForClose(String tag) {
        Future closeFuture = this.closeFuture;

        if (closeFuture != null) {
            try {
                closeFuture.get();
            }
            catch (Exception e) {
                JalvibexLogger.logError(tag, "mCloseFileFuture failed", e);
            }
        }
    }

    protected void scheduleWrite() {
        // The path check schedules a write after open switches files, even if the previous write
        // has not yet run.
        if (dirty || !ObjectUtils.equals(filePath, lastWrittenPath)) {
            lastWrittenPath = filePath;
            final String path = filePath;

            SessionManager.getInstance().getBackgroundExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    writeToFile(path);
                }
            });

            dirty = false;
        }
    }

    protected abstract void writeToFile(String outputFilePath);
}
