package com.jalvibex.library.network;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.Jalvibex;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static com.jalvibex.library.network.CaptureTestSupport.eventsFor;
import static com.jalvibex.library.network.CaptureTestSupport.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls made through an OkHttp 3 builder and an OkHttp 2 client given to the SDK, and a WebSocket
 * opened through it, reach the report's network events.
 */
public class NetworkCaptureTest extends LaunchedSdk {
    private static HttpServer api;
    private static ServerSocket echoSocket;

    @BeforeClass
    public static void startServers() throws Exception {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1; ) {
                    request.write(b);
                }
            }
            byte[] body = (request.size() == 0 ? "pong" : "echo:" + request).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        echoSocket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            try (Socket socket = echoSocket.accept()) {
                serveWebSocket(socket);
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        echoSocket.close();
        api.stop(0);
    }

    @Test
    public void okHttpCallsAndWebSocketAreInTheReport() throws Exception {
        Start.openExampleScreen();
        String base = "http://127.0.0.1:" + api.getAddress().getPort() + "/";

        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        Request request = new Request.Builder().url(base + "v3")
                .post(RequestBody.create(MediaType.parse("text/plain"), "hello")).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("echo:hello", response.body().string());
        }

        com.squareup.okhttp.OkHttpClient legacyClient = new com.squareup.okhttp.OkHttpClient();
        Jalvibex.addNetworkLoggingToOkHttpClient(legacyClient);
        assertEquals("pong", legacyClient.newCall(new com.squareup.okhttp.Request.Builder().url(base + "v2").build())
                .execute().body().string());

        CountDownLatch closed = new CountDownLatch(1);
        Jalvibex.newOkHttpWrappedWebSocket(client,
                new Request.Builder().url("ws://127.0.0.1:" + echoSocket.getLocalPort() + "/chat").build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        webSocket.send("hi");
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        webSocket.close(1000, "done");
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        closed.countDown();
                    }
                });
        assertTrue(closed.await(10, TimeUnit.SECONDS));

        JSONObject export = CaptureTestSupport.uploadAndRead(server, "events.network.json");
        List<JSONObject> v3 = eventsFor(export, base + "v3");
        assertEquals("POST", ofType(v3, "before").getString("method"));
        assertEquals("hello", ofType(v3, "before").getJSONObject("custom").getString("body"));
        assertEquals(200, ofType(v3, "complete").getInt("status"));
        assertEquals("echo:hello", ofType(v3, "complete").getJSONObject("custom").getString("body"));
        List<JSONObject> v2 = eventsFor(export, base + "v2");
        assertEquals("GET", ofType(v2, "before").getString("method"));
        assertEquals("pong", ofType(v2, "complete").getJSONObject("custom").getString("body"));

        List<String> socketEvents = new ArrayList<>();
        JSONArray events = export.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if ("websocket".equals(event.getString("type"))) {
                socketEvents.add(event.getString("event") + " " + event.getJSONObject("custom").optString("body"));
            }
        }
        assertEquals(4, socketEvents.size());
        assertEquals("open ", socketEvents.get(0));
        assertTrue(socketEvents.toString(), socketEvents.contains("send hi") && socketEvents.contains("message echo:hi"));
        assertTrue(socketEvents.get(3), socketEvents.get(3).startsWith("close {\"code\":1000"));
    }

    /** A WebSocket server for one connection: answers text frames with "echo:" and the text. */
    private static void serveWebSocket(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.readUnsignedByte());
        }
        String key = head.toString().replaceAll("(?s).*Sec-WebSocket-Key: *([^\r]*).*", "$1");
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        while (true) {
            int opcode = in.readUnsignedByte() & 0x0f;
            byte[] mask = new byte[4];
            byte[] payload = new byte[in.readUnsignedByte() & 0x7f];
            in.readFully(mask);
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            byte[] reply = opcode == 1 ? ("echo:" + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : payload;
            out.write(new byte[]{(byte) (0x80 | opcode), (byte) reply.length});
            out.write(reply);
            out.flush();
            if (opcode == 8) {
                return;
            }
        }
    }
}
