/*
 * Passes every read through from the source and copies the bytes read into each added output, in
 * order, until copying them would exceed the limit. From then on reads still pass through, but
 * nothing more is copied. close() closes the source and then tells the listener. Outputs must be
 * added before reading, since earlier bytes are never copied, and they are not closed here.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class TeeInputStream extends InputStream {

    private final InputStream source;

    private final List<OutputStream> outputs = new ArrayList<OutputStream>();

    private int limit = Integer.MAX_VALUE;

    /**
     * Bytes copied to the outputs so far, not bytes read; it stops growing once limitReached is
     * set.
     */
    private int count;

    /**
     * Once true it stays true, even if later reads are small enough to fit.
     */
    private boolean limitReached;

    private CloseListener listener;

    interface CloseListener {
        void onClosed();
    }

    TeeInputStream(InputStream source) {
        this.source = source;
    }

    TeeInputStream setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    TeeInputStream setListener(CloseListener listener) {
        this.listener = listener;
        return this;
    }

    void addOutput(OutputStream stream) {
        outputs.add(stream);
    }

    boolean isLimitReached() {
        return limitReached;
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        // The listener is told only if closing the source did not throw.
        source.close();
        if (listener != null) {
            listener.onClosed();
        }
    }

    public void mark(int readlimit) {
        source.mark(readlimit);

    }

    public boolean markSupported() {
        return source.markSupported();
    }

    public int read(byte[] buffer) throws IOException {
        int read = source.read(buffer);
        if (!limitReached) {
            if (read > 0) {
                // A chunk that would cross the limit is dropped whole, not trimmed. With limit 10,
                // count 8 and a 4-byte read, 12 > 10, so the flag is set and the outputs keep 8
                // bytes. A chunk landing exactly on the limit is still copied. End of stream (-1)
                // and zero-length reads copy nothing.
                if (count + read > limit) {
                    limitReached = true;
                } else {
                    for (OutputStream stream : outputs) {
                        stream.write(buffer, 0, read);
                    }
                    count += read;
                }
            }
        }
        return read;
    }

    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int read = source.read(buffer, byteOffset, byteCount);
        if (!limitReached) {
            if (read > 0) {
                if (count + read > limit) {
                    limitReached = true;
                } else {
                    for (OutputStream stream : outputs) {
                        // Only the bytes this call filled, starting at byteOffset, are copied.
                        stream.write(buffer, byteOffset, read);
                    }
                    count += read;
                }
            }
        }
        return read;
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    /**
     * Skipped bytes bypass the outputs and do not count toward the limit.
     */
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    public int read() throws IOException {
        int read = source.read();
        if (!limitReached) {
            if (read >= 0) {
                // Checked before copying. With limit 3 the first three bytes are copied and the
                // fourth sets the flag, matching the array reads, which stop only when a byte
                // would exceed the limit.
                if (count >= limit) {
                    limitReached = true;
                } else {
                    for (OutputStream stream : outputs) {
                        stream.write(read);
                    }
                    count++;
                }
            }
        }
        return read;
    }
}
