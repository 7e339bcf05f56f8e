package com.jalvibex.library.network;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.Jalvibex;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.jalvibex.library.network.CaptureTestSupport.eventsFor;
import static com.jalvibex.library.network.CaptureTestSupport.ofType;
import static org.junit.Assert.assertEquals;

/**
 * HttpURLConnection capture through the URL stream handler factory, which is global to the JVM:
 * this class runs in a JVM of its own. The body size limit is set low, so the response body is
 * left out and the request body is kept.
 */
public class UrlConnectionCaptureTest extends LaunchedSdk {
    private static final String RESPONSE = "{\"items\":[\"a long response body, longer than the sixty-four byte limit\"]}";

    private static HttpServer api;

    @BeforeClass
    public static void startServers() throws Exception {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
        ExampleApp.extraOptions.put(Jalvibex.Option.MaxNetworkBodySize, 64);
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

        List<JSONObject> events = eventsFor(CaptureTestSupport.uploadAndRead(server, "events.network.json"), url);
        JSONObject before = ofType(events, "before");
        assertEquals("POST", before.getString("method"));
        assertEquals("{\"name\":\"pen\"}", before.getJSONObject("custom").getString("body"));
        JSONObject complete = ofType(events, "complete");
        assertEquals(201, complete.getInt("status"));
        assertEquals("size_too_large", complete.getString("no_body_reason"));
    }
}
