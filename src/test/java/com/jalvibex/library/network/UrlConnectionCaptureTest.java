package com.jalvibex.library.network;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.Jalvibex;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.jalvibex.library.network.CaptureTestSupport.eventsFor;
import static com.jalvibex.library.network.CaptureTestSupport.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

/**
 * HttpURLConnection capture through the URL stream handler factory, which is global to the JVM:
 * this class runs in a JVM of its own. The body size limit is set below the response's length, so
 * the response body is left out and the request body is kept.
 */
public class UrlConnectionCaptureTest extends LaunchedSdk {
    private static final String RESPONSE = "{\"items\":[\"" + new String(new char[9000]).replace('\0', 'a') + "\"]}";

    private static HttpServer api;

    @BeforeClass
    public static void startServers() throws Exception {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
        ExampleApp.extraOptions.put(Jalvibex.Option.MaxNetworkBodySize, 8192);
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/items", exchange -> {
            exchange.getRequestBody().close();
            byte[] body = RESPONSE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
    }

    @AfterClass
    public static void stopServers() {
        api.stop(0);
    }

    @Test
    public void requestThroughHttpUrlConnectionIsInTheReport() throws Exception {
        Start.openExampleScreen();
        String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/items";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"name\":\"pen\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
            }
        }

        // A text body of unknown length, longer than the limit in bytes: the app still reads all
        // of it after the capture has had its look.
        String text = new String(new char[6000]).replace("\0", "\u20ac");
        try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = raw.accept()) {
                    InputStream request = socket.getInputStream();
                    for (int last = 0, b; last != 0x0d0a0d0a && (b = request.read()) != -1; last = last << 8 | b) {
                    }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
                            + "Connection: close\r\n\r\n" + text).getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            HttpURLConnection streamed = (HttpURLConnection) new URL("http://127.0.0.1:" + raw.getLocalPort() + "/text").openConnection();
            assertEquals(200, streamed.getResponseCode());
            assertEquals(text, IOUtils.toString(streamed.getInputStream(), StandardCharsets.UTF_8));
        }

        // Refused connections: a failed connect and a failed opening of the request body are
        // recorded as errors.
        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/refused";
        HttpURLConnection connecting = (HttpURLConnection) new URL(refused + "/connect").openConnection();
        assertThrows(IOException.class, connecting::connect);
        HttpURLConnection posting = (HttpURLConnection) new URL(refused + "/post").openConnection();
        posting.setDoOutput(true);
        assertThrows(IOException.class, posting::getOutputStream);

        JSONObject export = CaptureTestSupport.uploadAndRead(server, "events.network.json");
        List<JSONObject> events = eventsFor(export, url);
        JSONObject before = ofType(events, "before");
        assertEquals("POST", before.getString("method"));
        assertEquals("{\"name\":\"pen\"}", before.getJSONObject("custom").getString("body"));
        JSONObject complete = ofType(events, "complete");
        assertEquals(201, complete.getInt("status"));
        assertEquals("size_too_large", complete.getString("no_body_reason"));
        assertNotNull(ofType(eventsFor(export, refused + "/connect"), "errors"));
        assertNotNull(ofType(eventsFor(export, refused + "/post"), "errors"));
    }
}
