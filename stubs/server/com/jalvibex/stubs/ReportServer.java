/*
 * STAND-IN: the reporting server, which cannot be had. A small working replacement on 127.0.0.1 and a
 * free port (JDK com.sun.net.httpserver) for the example app and the tests. It serves what the SDK's
 * serverapi.JalvibexService and AmazonService send: POST v2/sessions (an access token per app token),
 * POST v2/issues (issue and recording ids, and an upload endpoint on itself), the PUT of bundle.zip to
 * that endpoint (kept, readable back through awaitReports), and the feedback messages of
 * v2/apps/{app_token}/feedback/threads/current/messages (stored per app and thread, paged by
 * since/till/limit, greeting, read statuses). Errors come as HTTP 200 with ok:false and an error code.
 */
package com.jalvibex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServer {
    public static final int INVALID_APP_TOKEN = 14019;
    public static final int SESSION_NOT_FOUND = 14002;
    public static final int CRASH_IGNORED = 12004;
    public static final int APP_DISABLED = 99099;

    /** One bug report: the v2/issues request and the entries of the bundle.zip PUT for it. */
    public static class Report {
        public String issueId;
        public JSONObject issue;
        public Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private Set<String> knownTokens;
    private final Set<String> disabledTokens = new HashSet<>();
    private final Set<String> ignoredSignatures = new HashSet<>();
    private final Map<String, String> greetings = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();          // access token -> {app token, thread}
    private final Map<String, JSONObject> issues = new HashMap<>();          // issue id -> v2/issues request
    private final Map<String, List<JSONObject>> threads = new LinkedHashMap<>(); // app token + "/" + device -> messages
    private final List<JSONObject> sessionRequests = new ArrayList<>();
    private final List<JSONObject> issueRequests = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private long lastReceivedOn;
    private boolean unavailable;

    private ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ReportServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "{}");
            }
        });
        server.start();
    }

    public static ReportServer start() {
        return start(0);
    }

    /** Starts on the given port (0: a free one), e.g. again on the port of a stopped server. */
    public static ReportServer start(int port) {
        try {
            return new ReportServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** From now on only these app tokens get a session; others get 14019. */
    public synchronized void setKnownTokens(String... tokens) {
        knownTokens = new HashSet<>(java.util.Arrays.asList(tokens));
    }

    /** Turns the SDK off remotely for an app token (99099). */
    public synchronized void disableApp(String appToken) {
        disabledTokens.add(appToken);
    }

    /** Crash reports with this signature are refused with 12004. */
    public synchronized void ignoreCrashSignature(String signature) {
        ignoredSignatures.add(signature);
    }

    /** While set, every call is answered with HTTP 503 and a reason, as by a server down for maintenance. */
    public synchronized void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** Forgets every session, as a server restart would: later calls with old tokens get 14002. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized void setGreeting(String appToken, String greeting) {
        greetings.put(appToken, greeting);
    }

    /** A developer's answer, put in every feedback thread of the app. */
    public synchronized void addDeveloperMessage(String appToken, String text) {
        for (Map.Entry<String, List<JSONObject>> thread : threads.entrySet()) {
            if (thread.getKey().startsWith(appToken + "/")) {
                JSONObject author = new JSONObject();
                put(author, "name", "Developer");
                thread.getValue().add(newMessage(text, "developer", author, null));
            }
        }
    }

    /** The messages of every thread of the app, oldest first. */
    public synchronized List<JSONObject> messages(String appToken) {
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> thread : threads.entrySet()) {
            if (thread.getKey().startsWith(appToken + "/")) {
                result.addAll(thread.getValue());
            }
        }
        return result;
    }

    public synchronized List<JSONObject> sessionRequests() {
        return new ArrayList<>(sessionRequests);
    }

    public synchronized List<JSONObject> issueRequests() {
        return new ArrayList<>(issueRequests);
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** Waits until that many bundles were uploaded, and returns what came so far. */
    public synchronized List<Report> awaitReports(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (reports.size() < count && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        return new ArrayList<>(reports);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (unavailable) {
            reply(exchange, 503, "Down for maintenance");
            return;
        }

        if (method.equals("PUT") && path.startsWith("/upload/")) {
            JSONObject issue = issues.remove(path.substring("/upload/".length()));
            if (issue == null) {
                reply(exchange, 404, "");
                return;
            }
            Report report = new Report();
            report.issueId = path.substring("/upload/".length());
            report.issue = issue;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    report.files.put(entry.getName(), readAll(zip));
                }
            }
            reports.add(report);
            notifyAll();
            reply(exchange, 200, "");
            return;
        }

        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (method.equals("POST") && path.equals("/v2/sessions")) {
            sessionRequests.add(request);
            String appToken = request.optString("app_token");
            if (knownTokens != null && !knownTokens.contains(appToken)) {
                error(exchange, INVALID_APP_TOKEN, "Invalid app token");
                return;
            }
            if (disabledTokens.contains(appToken)) {
                error(exchange, APP_DISABLED, "SDK disabled for this app");
                return;
            }
            JSONObject hardware = request.optJSONObject("environment") == null ? null
                    : request.getJSONObject("environment").optJSONObject("hardware");
            String thread = appToken + "/" + (hardware == null ? "" : hardware.optString("device_id"));
            if (!threads.containsKey(thread)) {
                threads.put(thread, new ArrayList<JSONObject>());
            }
            String accessToken = UUID.randomUUID().toString();
            sessions.put(accessToken, new String[]{appToken, thread});
            JSONObject config = new JSONObject().put("allow_anonymous", true);
            ok(exchange, new JSONObject().put("access_token", accessToken).put("anonymous", false).put("config", config));
            return;
        }

        if (method.equals("POST") && path.equals("/v2/issues")) {
            issueRequests.add(request);
            String[] session = sessions.get(request.optString("access_token"));
            if (session == null || !session[0].equals(request.optString("app_token"))) {
                error(exchange, SESSION_NOT_FOUND, "Session not found");
                return;
            }
            if (disabledTokens.contains(session[0])) {
                error(exchange, APP_DISABLED, "SDK disabled for this app");
                return;
            }
            JSONArray signatures = request.optJSONArray("signatures");
            for (int i = 0; "crash".equals(request.optString("type")) && signatures != null && i < signatures.length(); i++) {
                if (ignoredSignatures.contains(signatures.getString(i))) {
                    error(exchange, CRASH_IGNORED, "Crash ignored");
                    return;
                }
            }
            String issueId = UUID.randomUUID().toString();
            issues.put(issueId, request);
            ok(exchange, new JSONObject().put("issue_id", issueId).put("recording_id", UUID.randomUUID().toString())
                    .put("endpoint", endpoint() + "upload/" + issueId));
            return;
        }

        String prefix = "/v2/apps/";
        String messagesPath = "/feedback/threads/current/messages";
        if (path.startsWith(prefix) && (path.endsWith(messagesPath) || path.endsWith(messagesPath + "/statuses"))) {
            String appToken = URLDecoder.decode(path.substring(prefix.length(), path.indexOf('/', prefix.length())), "UTF-8");
            String[] session = sessions.get(query.get("access_token"));
            if (session == null || !session[0].equals(appToken)) {
                error(exchange, SESSION_NOT_FOUND, "Session not found");
                return;
            }
            List<JSONObject> thread = threads.get(session[1]);
            if (path.endsWith("/statuses")) {
                JSONArray ids = request.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    for (JSONObject message : thread) {
                        if (message.getString("_id").equals(ids.getString(i))) {
                            message.put("status", "read");
                        }
                    }
                }
                reply(exchange, 200, new JSONObject().put("ok", true).toString());
            } else if (method.equals("POST")) {
                JSONObject message = request.getJSONObject("message");
                JSONObject author = new JSONObject();
                put(author, "email", request.optJSONObject("user") == null ? null : request.getJSONObject("user").opt("email"));
                JSONObject stored = newMessage(message.optString("text"), "user", author, message.optString("created_on", null));
                put(stored, "environment", request.opt("environment"));
                thread.add(stored);
                ok(exchange, stored);
            } else {
                getMessages(exchange, appToken, thread, query);
            }
            return;
        }
        reply(exchange, 404, "");
    }

    /**
     * since=now with till: the messages received after till. since=TIME: the messages received before
     * it. Newest first, at most limit of them, the newest ones of the range.
     */
    private void getMessages(HttpExchange exchange, String appToken, List<JSONObject> thread, Map<String, String> query) throws Exception {
        String since = query.get("since");
        long sinceMs = since == null || since.equals("now") ? Long.MAX_VALUE : parseTime(since);
        long tillMs = query.get("till") == null ? Long.MIN_VALUE : parseTime(query.get("till"));
        int limit = query.get("limit") == null ? 20 : Integer.parseInt(query.get("limit"));
        JSONArray messages = new JSONArray();
        for (int i = thread.size() - 1; i >= 0 && messages.length() < limit; i--) {
            long receivedOn = parseTime(thread.get(i).getString("received_on"));
            if (receivedOn < sinceMs && receivedOn > tillMs) {
                messages.put(thread.get(i));
            }
        }
        JSONObject meta = new JSONObject().put("since", since == null || since.equals("now") ? formatTime(System.currentTimeMillis()) : since).put("limit", limit);
        put(meta, "till", query.get("till"));
        JSONObject result = new JSONObject().put("meta", meta).put("messages", messages);
        if (Boolean.parseBoolean(query.get("greeting"))) {
            put(result, "greeting", greetings.get(appToken));
        }
        ok(exchange, result);
    }

    private JSONObject newMessage(String text, String type, JSONObject author, String createdOn) {
        long now = Math.max(System.currentTimeMillis(), lastReceivedOn + 1);
        lastReceivedOn = now;
        JSONObject message = new JSONObject();
        put(message, "_id", UUID.randomUUID().toString());
        put(message, "text", text);
        put(message, "type", type);
        put(message, "status", "unread");
        put(message, "created_by", author);
        put(message, "created_on", createdOn == null ? formatTime(now) : createdOn);
        put(message, "updated_on", formatTime(now));
        put(message, "received_on", formatTime(now));
        put(message, "isSynthetic", false);
        return message;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.putOpt(key, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long ms) {
        return timeFormat().format(new Date(ms));
    }

    private static long parseTime(String text) throws Exception {
        return timeFormat().parse(text).getTime();
    }

    private void ok(HttpExchange exchange, JSONObject result) throws Exception {
        reply(exchange, 200, new JSONObject().put("ok", true).put("result", result).toString());
    }

    private void error(HttpExchange exchange, int code, String message) throws Exception {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        reply(exchange, 200, new JSONObject().put("ok", false).put("error", error).toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
