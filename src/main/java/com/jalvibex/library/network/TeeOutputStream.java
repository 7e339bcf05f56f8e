/*
 * Writes every byte to the target and mirrors it to each added output until mirroring would exceed
 * the limit. After that the target still receives everything, but the outputs get nothing more.
 * flush and close reach the target first and then every output, so closing this stream closes the
 * outputs too.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class TeeOutputStream extends OutputStream {

    private final OutputStream target;

    private final List<OutputStream> outputs = new ArrayList<OutputStream>();

    private int limit = Integer.MAX_VALUE;

    private int count;

    private boolean limitReached;

    TeeOutputStream(OutputStream target) {
        this.target = target;
    }

    TeeOutputStream setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    void addOutput(OutputStream stream) {
        outputs.add(stream);
    }

    boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The target is written first; if it throws, nothing is mirrored or counted.
        target.write(oneByte);
        if (limitReached) {
            return;
        }
        if (count >= limit) {
            limitReached = true;
        } else {
            for (OutputStream stream : outputs) {
                stream.write(oneByte);
            }
            count++;
        }
    }

    @Override
    public void close() throws IOException {
        // If closing the target throws, the outputs are left open.
        target.close();
        for (OutputStream stream : outputs) {
            stream.close();
        }
    }

    @Override
    public void flush() throws IOException {
        target.flush();
        for (OutputStream stream : outputs) {
            stream.flush();
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        target.write(buffer);
        if (limitReached) {
            return;
        }
        // A write that would cross the limit is not mirrored at all. With limit 5, count 3 and a
        // 3-byte buffer, 6 > 5, so the flag is set and the outputs keep 3 bytes.
        if (count + buffer.length > limit) {
            limitReached = true;
        } else {
            for (OutputStream stream : outputs) {
                stream.write(buffer);
            }
            count += buffer.length;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws IOException {
        target.write(buffer, offset, byteCount);
        if (limitReached) {
            return;
        }
        if (count + byteCount > limit) {
            limitReached = true;
        } else {
            for (OutputStream stream : outputs) {
                stream.write(buffer, offset, byteCount);
            }
            count += byteCount;
        }
    }
}
