package com.jalvibex.library.network;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.network.data.BufferInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Reports one HttpURLConnection exchange under one event id: a Before event at the first call that
 * may start it, then a single Complete or Errors event, then the response body copied from the
 * input stream once that stream is closed. Request and response bodies are copied up to the body
 * size limit.
 */
class ConnectionMonitor {
    private final HttpURLConnection connection;

    private String eventId;
    private boolean completed;
    private boolean inputStreamClosed;

    private TeeOutputStream requestTee;
    private final ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();

    /**
     * The flag and the log tag are not used.
     */
    ConnectionMonitor(HttpURLConnection connection, boolean flag, String logTag) {
        this.connection = connection;
    }

    /**
     * Must run before the connection connects: the Before event reads the request properties.
     */
    synchronized void beginCall() {
        if (eventId == null) {
            eventId = UUID.randomUUID().toString();
            NetworkMonitor.getInstance().postBeforeEvent(connection, eventId);
        }
    }

    synchronized void endCall() {
        if (!completed) {
            completed = true;
            NetworkMonitor.getInstance().postCompleteEvent(connection, requestBuffer(), null, eventId);
        }
    }

    synchronized void recordError(Exception e) {
        if (!completed) {
            completed = true;
            NetworkMonitor.getInstance().postCompleteEvent(connection, requestBuffer(), e, eventId);
        }
    }

    InputStream wrapInputStream(HttpURLConnection c) throws IOException {
        final ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
        final TeeInputStream tee = new TeeInputStream(c.getInputStream())
                .setLimit(SessionManager.getInstance().getMaxDataSize());
        tee.addOutput(responseBytes);
        tee.setListener(new TeeInputStream.CloseListener() {
            @Override
            public void onClosed() {
                // Called on every close; only the first one reports the body.
                synchronized (ConnectionMonitor.this) {
                    if (inputStreamClosed) {
                        return;
                    }
                    inputStreamClosed = true;
                }
                NetworkMonitor.getInstance().postInputStreamClosedEvent(connection,
                        new BufferInfo(responseBytes.toByteArray(), tee.isLimitReached()), eventId);
            }
        });
        return tee;
    }

    synchronized OutputStream wrapOutputStream(HttpURLConnection c) throws IOException {
        requestTee = new TeeOutputStream(c.getOutputStream())
                .setLimit(SessionManager.getInstance().getMaxDataSize());
        requestTee.addOutput(requestBytes);
        return requestTee;
    }

    private BufferInfo requestBuffer() {
        return requestTee == null ? null : new BufferInfo(requestBytes.toByteArray(), requestTee.isLimitReached());
    }
}
