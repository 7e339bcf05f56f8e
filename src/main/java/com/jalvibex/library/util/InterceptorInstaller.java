/*
 * Adds the library's tracking interceptor to OkHttp 3 builders and to legacy com.squareup.okhttp
 * clients, skipping clients that already have one, and wraps new web sockets in a
 * TrackingWebSocket.
 */
package com.jalvibex.library.util;

import com.jalvibex.library.network.JalvibexOkHttp3Interceptor;
import com.jalvibex.library.network.JalvibexOkHttpInterceptor;
import com.jalvibex.library.network.websocket.TrackingWebSocket;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class InterceptorInstaller {

    /**
     * Returns the same builder so it can stay in a chain; calling this twice adds only one
     * interceptor.
     */
    public static OkHttpClient.Builder installInterceptor(OkHttpClient.Builder builder) {
        for (Interceptor interceptor : builder.interceptors()) {
            if (interceptor instanceof JalvibexOkHttp3Interceptor) {
                return builder; // Interceptor already installed
            }
        }

        builder.addInterceptor(new JalvibexOkHttp3Interceptor());

        return builder;
    }

    /**
     * Adds to the list returned by interceptors(), so the client object itself is changed.
     */
    public static void installLegacyInterceptor(com.squareup.okhttp.OkHttpClient client) {
        for (com.squareup.okhttp.Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof JalvibexOkHttpInterceptor) {
                return; // Interceptor already installed
            }
        }

        client.interceptors().add(new JalvibexOkHttpInterceptor());
    }

    public static WebSocket openWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        // The caller's listener is stored before newWebSocket starts connecting, and OkHttp gets
        // the wrapper's internal listener, so events pass through the wrapper; the caller receives
        // the wrapper, not OkHttp's socket.
        TrackingWebSocket webSocket = new TrackingWebSocket();

        webSocket.setListener(listener);
        webSocket.setDelegate(client.newWebSocket(request, webSocket.getInternalListener()));

        return webSocket;
    }
}
