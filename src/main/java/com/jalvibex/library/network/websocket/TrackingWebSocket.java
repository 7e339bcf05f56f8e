/*
 * Wraps a WebSocket so outgoing calls go to a delegate set after construction, and traffic is
 * reported to WebSocketEventReporter under a random per-instance connection id.
 * getInternalListener supplies the listener whose callbacks drive the reporting and forward to the
 * listener from setListener, passing the wrapper itself. Until setDelegate is called, calls return
 * null, 0 or false. Only text frames, open, close and failure are recorded; binary frames and
 * closing are passed through unreported.
 */
package com.jalvibex.library.network.websocket;

import com.jalvibex.library.network.WebSocketEventReporter;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class TrackingWebSocket implements WebSocket {

    /**
     * One random UUID per wrapper ties together every event reported for this connection.
     */
    private final String connectionId;
    private final WebSocketEventReporter recorder = new WebSocketEventReporter();

    /**
     * Volatile so a delegate or listener set on one thread is seen by calls and callbacks on
     * others.
     */
    private volatile WebSocket delegate;
    private volatile WebSocketListener listener;

    public TrackingWebSocket() {
        connectionId = UUID.randomUUID().toString();
    }

    public WebSocketListener getInternalListener() {
        return internalListener;
    }

    public void setDelegate(WebSocket webSocket) {
        this.delegate = webSocket;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public Request request() {
        return delegate != null ? delegate.request() : null;
    }

    @Override
    public long queueSize() {
        return delegate != null ? delegate.queueSize() : 0;
    }

    @Override
    public boolean send(String text) {
        // A text send is recorded only when the delegate accepted it; with no delegate the result
        // is false and nothing is recorded.
        boolean result = delegate != null ? delegate.send(text) : false;
        if (result) {
            recorder.onSend(connectionId, text);
        }
        return result;
    }

    @Override
    public boolean send(ByteString bytes) {
        // Binary sends are forwarded but not recorded.
        if (delegate != null) {
            return delegate.send(bytes);
        }
        return false;
    }

    @Override
    public boolean close(int code, String reason) {
        if (delegate != null) {
            return delegate.close(code, reason);
        }
        return false;
    }

    @Override
    public void cancel() {
        if (delegate != null) {
            delegate.cancel();
        }
    }

    /**
     * Reads connectionId and listener when each callback fires, so the constructor has assigned
     * the id and a listener set later is still reached.
     */
    private final WebSocketListener internalListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Recording comes first, so the event is reported even when no listener is set.
            recorder.onOpen(connectionId, response);
            if (listener != null) {
                // Passing the wrapper instead of the raw socket means sends made from inside the
                // user's callbacks are also recorded.
                listener.onOpen(TrackingWebSocket.this, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            recorder.onMessage(connectionId, text);
            if (listener != null) {
                listener.onMessage(TrackingWebSocket.this, text);
            }
        }

        // Binary messages are forwarded only, not recorded.
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (listener != null) {
                listener.onMessage(TrackingWebSocket.this, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Closing is not recorded; the close is reported once, in onClosed.
            if (listener != null) {
                listener.onClosing(TrackingWebSocket.this, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            recorder.onClose(connectionId, code, reason);
            if (listener != null) {
                listener.onClosed(TrackingWebSocket.this, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // The response passed on with the failure may be null.
            recorder.onError(connectionId, t, response);
            if (listener != null) {
                listener.onFailure(TrackingWebSocket.this, t, response);
            }
        }
    };
}
