/*
 * Builds and posts network events for an HttpURLConnection in stages keyed by an event id. The
 * first stage is a Before event with the request headers. The second is a Complete or Errors event
 * with the response headers and body. Later supplements repost stored events with the request or
 * response body added. sendBeforeEvent stores a separate NetworkEvent and the request headers.
 * sendResponseEvent posts the outcome, stores a Complete copy, then reposts the stored Before
 * event with the request body. sendInputStreamClosedEvent reposts the stored Complete event with
 * the response body. The three maps are shared between calls, and each is only touched inside a
 * block synchronized on that map.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

import org.apache.commons.io.input.BoundedInputStream;

class HttpEventRecorder {
    private final static String logTag = HttpEventRecorder.class.getSimpleName();

    /**
     * Request headers from the Before event, kept until readRequestBody removes them in its
     * finally block; the request body is decoded using their Content-Type and Charset entries.
     */
    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> requestHeadersMap = new HashMap<>();
    /**
     * Before events waiting for their request-body supplement; sendBeforeEventSupplement removes
     * each one when it reposts it.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> beforeEventMap = new HashMap<>();
    /**
     * Complete events waiting for the response-body supplement. Errors events are never stored
     * here, so a closed-stream call for a failed request finds nothing and only logs a warning.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> completeEventMap = new HashMap<>();

    /**
     * Nothing happens unless isNotDataUrl accepts the URL. A Complete event needs both a
     * success-or-redirect code and a null exception; every other case is posted as Errors.
     */
    void sendResponseEvent(final HttpURLConnection connection, final BufferInfo requestBuffer, Exception exception, String eventId) {
        String url = getUrlString(connection);

        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }

        // An IOException while reading the status yields 0 instead of propagating, so a connection
        // that never produced a status is still reported.
        int responseCode = getResponseCodeSafe(connection);

        if (NetworkUtils.isSuccessOrRedirectCode(responseCode) && exception == null) {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Complete.toString());

            event.url = url;
            // Content-Length is only a first guess and may be -1 when the header is absent. It is
            // overwritten below when a body was read: with Content-Length 1024 and a decoded body
            // of 1000 chars, the size becomes 1000.
            event.setSize(connection.getContentLength());
            event.status = responseCode;
            event.method = connection.getRequestMethod();
            event.custom = buildCompleteCustom(connection);

            if (event.custom.body != null) {
                event.setSize(event.custom.body.length());
            }

            // The stored instance, not the posted one, is what sendInputStreamClosedEvent later
            // marks as a supplement and reposts.
            putEvent(completeEventMap, new NetworkEvent(event), eventId);

            NetworkMonitor.getInstance().postEvent(event);
        } else {
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Errors.toString());

            event.url = url;
            event.status = responseCode;
            event.method = connection.getRequestMethod();
            event.custom = buildErrorCustom(connection, exception);
            event.setSize(event.custom.body == null ? 0 : event.custom.body.length());

            // Null when getResponseMessage throws an IOException.
            event.error = getResponseMessageSafe(connection);

            NetworkMonitor.getInstance().postEvent(event);
        }

        // Runs after either branch, so the request body is reported even for failed requests,
        // provided sendBeforeEvent stored an event under this id.
        sendBeforeEventSupplement(connection, requestBuffer, eventId);
    }

    /**
     * Must run before sendResponseEvent for the same id. Without what it stores, the Before
     * supplement only logs a warning and is not posted, and a non-empty request body yields
     * CantReadData.
     */
    void sendBeforeEvent(final HttpURLConnection connection, String eventId) {
        String url = getUrlString(connection);

        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }

        NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Before.toString());

        event.url = url;
        event.method = connection.getRequestMethod();
        NetworkEventGeneralCustom custom = buildBeforeCustom(connection);
        event.setSize(custom.body == null ? 0 : custom.body.length());
        event.custom = custom;
        // Saved before posting so readRequestBody can find the Content-Type and Charset entries
        // when it decodes the request body later.
        putRequestHeaders(eventId, custom);

        putEvent(beforeEventMap, new NetworkEvent(event), eventId);

        NetworkMonitor.getInstance().postEvent(event);
    }

    /**
     * Called when the response stream is closed. It decodes the captured response buffer and
     * reposts the stored Complete event as a supplement.
     */
    void sendInputStreamClosedEvent(final HttpURLConnection connection, final BufferInfo responseBuffer, final String eventId) {
        String url = getUrlString(connection);

        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }

        // The body is read before the stored event is looked up, so it is read even when no
        // Complete event exists. A null responseBuffer makes readBody fall back to the
        // connection's getContent.
        BodyInfo bodyInfo = readBody(connection, responseBuffer);

        ObjectWithTimestamp<NetworkEvent> obj = removeEvent(completeEventMap, eventId);

        if (obj == null) {
            JalvibexLogger.logWarning(logTag, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method");
            return;
        }

        NetworkEvent event = obj.Object;
        event.isSupplement = true;

        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }

        event.custom.setBodyInfo(bodyInfo);

        NetworkMonitor.getInstance().postEvent(event);
    }

    /**
     * Returns the URL decoded by Uri.decode, or null when the connection has no URL. The decoded
     * form is what events carry and what isNotDataUrl checks.
     */
    private static String getUrlString(final HttpURLConnection connection) {
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * Supplies the error text for an Errors event that has no exception. Null comes back when the
     * reflective read throws, or when the plain stream is null or lacks mark support;
     * buildErrorCustom then leaves the error unset.
     */
    private BodyInfo readErrorBody(final HttpURLConnection connection) {
        InputStream inputStream = connection.getErrorStream();
        /*
            Buffered sources are read reflectively.
            For other types of streams try to read stream body until the end or the limited number of bytes.
        */
        if (NetworkEventBuilder.isRealBufferedSource(inputStream)) {
            String charsetString = connection.getHeaderField("Charset");
            // A charset name the runtime does not support gives UnsupportedCharset instead of an
            // exception from Charset.forName.
            if (!StringUtils.isNullOrEmpty(charsetString) && !Charset.isSupported(charsetString))
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            Charset charset = charsetString == null ? Charset.defaultCharset() : Charset.forName(charsetString);
            try {
                return NetworkEventBuilder.readBodyReflectively(inputStream, charset);
            }
            catch (Exception ignored) {}
        } else {
            // Plain streams are always decoded with the platform default charset; the Charset
            // header is not used on this path.
            return readStreamBody(inputStream, Charset.defaultCharset());
        }
        return null;
    }

    /**
     * Reads at most maxDataSize / 2 - 1 chars, and at most maxDataSize bytes, from a stream that
     * supports mark, then resets it so the connection's own reader still gets the whole body.
     */
    private BodyInfo readStreamBody(InputStream inputStream, Charset charset) {
        // Without mark support the stream could not be rewound after peeking, so null is returned
        // and nothing is consumed.
        if (inputStream != null && inputStream.markSupported()) {
            int maxDataSize = SessionManager.getInstance().getMaxDataSize();
            // The mark limit is maxDataSize bytes, so the reader gets no more bytes than that and
            // the reset below stays valid.
            inputStream.mark(maxDataSize);
            InputStreamReader inputStreamReader = new InputStreamReader(new BoundedInputStream(inputStream, maxDataSize), charset);
            char[] readBuffer = new char[8192];
            StringBuilder bodyBuffer = new StringBuilder();
            // Example: a maxDataSize of 20000 gives a limit of 9999 chars. With full reads these
            // arrive as 8192 then 1807, and the loop then stops even if more data remains.
            int lengthLimit = maxDataSize / 2 - 1;
            int charsRead = 0;

            try {
                while (true) {
                    // Each read asks only for the chars still allowed, so the builder never
                    // exceeds lengthLimit. A result of -1 at end of stream, or of 0, ends the
                    // loop.
                    int len = inputStreamReader.read(readBuffer, 0, Math.min(readBuffer.length, lengthLimit - charsRead));
                    if (len > 0) {
                        bodyBuffer.append(readBuffer, 0, len);
                        charsRead += len;
                        if (charsRead >= lengthLimit) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                // Text read before the failure is kept and a marker line is appended, so a partial
                // body is still reported.
                JalvibexLogger.logError(logTag, "Failed to read error stream for connection", e);

                if (bodyBuffer.length() > 0) {
                    bodyBuffer.append(StringUtils.getLineSeparator());
                }

                bodyBuffer.append("Jalvibex: Failed to read last part of the error stream.");
            }

            if (inputStream != null) {
                try {
                    // Rewinds to the mark so the application's own read starts again at the first
                    // byte. If the reset fails, the captured text is still returned.
                    inputStream.reset();
                } catch (IOException e) {
                    JalvibexLogger.logError(logTag, "Failed to reset connection error stream", e);
                }
            }

            return BodyInfo.fromBody(bodyBuffer.toString());
        }
        return null;
    }

    /**
     * The request body is decoded before the Before event is looked up, so the headers entry is
     * cleared even when no Before event exists.
     */
    private void sendBeforeEventSupplement(final HttpURLConnection connection, final BufferInfo requestBuffer, String eventId) {
        BodyInfo requestBodyInfo = readRequestBody(eventId, connection, requestBuffer);

        ObjectWithTimestamp<NetworkEvent> obj = removeEvent(beforeEventMap, eventId);

        if (obj == null) {
            JalvibexLogger.logWarning(logTag, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method");
            return;
        }

        NetworkEvent event = obj.Object;

        event.isSupplement = true;

        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }

        event.custom.setBodyInfo(requestBodyInfo);

        NetworkMonitor.getInstance().postEvent(event);
    }

    /**
     * Lookup and removal happen under one lock, so two threads cannot both take the same event. An
     * unknown id gives null.
     */
    private ObjectWithTimestamp<NetworkEvent> removeEvent(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventMap, String eventId) {
        ObjectWithTimestamp<NetworkEvent> obj;

        synchronized (eventMap) {
            obj = eventMap.get(eventId);
            eventMap.remove(eventId);
        }

        return obj;
    }

    /**
     * Each put also passes the map to removeOldValuesFromMap with a six-hour limit (6 * 60 * 60 *
     * 1000 = 21,600,000 ms), under the same lock as the put.
     */
    private void putEvent(HashMap<String, ObjectWithTimestamp<NetworkEvent>> eventMap, NetworkEvent event, String eventId) {
        synchronized (eventMap) {
            eventMap.put(eventId, new ObjectWithTimestamp<>(System.currentTimeMillis(), event));

            ObjectWithTimestamp.removeOldValuesFromMap(eventMap, 6 * 60 * 60 * 1000);
        }
    }

    private void putRequestHeaders(String eventId, NetworkEventGeneralCustom custom) {
        synchronized (requestHeadersMap) {
            // The stored value is the same headers map object that the Before event's custom
            // carries.
            ObjectWithTimestamp<Map<String, Object>> value = new ObjectWithTimestamp<>(System.currentTimeMillis(), custom.headers);

            requestHeadersMap.put(eventId, value);

            ObjectWithTimestamp.removeOldValuesFromMap(requestHeadersMap, 6 * 60 * 60 * 1000);
        }
    }

    /**
     * Response headers are used even for failures. The error text comes from the exception when
     * there is one, else from the error stream. The body is attached unless readBody reports
     * NoContentType.
     */
    private NetworkEventGeneralCustom buildErrorCustom(final HttpURLConnection connection, final Exception exception) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Complete));

        if (exception != null) {
            custom.setError(IoUtils.fromExceptionToString(exception));
        }
        else {
            BodyInfo errorBody =  readErrorBody(connection);
            if (errorBody != null && errorBody.Body != null) {
                custom.setError(errorBody.Body);
            }
        }

        // With a null buffer, readBody calls getContent. Any exception there becomes CantReadData
        // rather than propagating.
        BodyInfo bodyInfo = readBody(connection, null);

        if (bodyInfo != null && bodyInfo.noBodyReason != NoBodyReason.NoContentType) {
            custom.setBodyInfo(bodyInfo);
        }
        return custom;
    }

    /**
     * Decodes the captured request bytes only when the connection sends output and a buffer
     * exists. Otherwise, or for an empty buffer, the reason is None. An overflowed buffer gives
     * SizeTooLarge before the headers are consulted.
     */
    private BodyInfo readRequestBody(String eventId, final HttpURLConnection connection, final BufferInfo buffer) {
        try {
            if (connection.getDoOutput() && buffer != null) {
                if (buffer.IsExceeded) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }

                if (buffer.Buffer != null && buffer.Buffer.length != 0) {
                    Map<String, Object> headers;

                    synchronized (requestHeadersMap) {
                        if (!requestHeadersMap.containsKey(eventId)) {
                            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                        }

                        headers = requestHeadersMap.get(eventId).Object;
                    }

                    if (!SessionManager.getInstance().getReportConfig().isRecordHttpBodyWithoutType()) {
                        // The lookup uses the exact key "Content-Type". Header values are plain
                        // strings only when the header had exactly one value; see getHeaders.
                        String contentTypeString = (String)headers.get("Content-Type");

                        if (contentTypeString == null) {
                            // Falls back to sniffing the connection's input stream.
                            // guessContentTypeFromStream returns null for a stream without mark
                            // support, and a null result here means NoContentType.
                            contentTypeString = guessContentType(connection);
                        }

                        if (contentTypeString == null) {
                            return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                        }

                        MediaType contentType = NetworkUtils.parseMediaType(contentTypeString);

                        if (contentType == null || !NetworkUtils.isTextual(new ContentType(contentType.type(), contentType.subtype()))) {
                            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                        }
                    }

                    // A null or empty Charset entry passes the support check and is handed to
                    // convertToString as is.
                    String charset = (String) headers.get("Charset");

                    if (!StringUtils.isNullOrEmpty(charset) && !Charset.isSupported(charset)) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }

                    return BodyInfo.fromBody(StringUtils.convertToString(buffer.Buffer, charset));
                }

                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }
        finally {
            // The finally block removes the headers entry on every path, including the early
            // returns, so each event id's headers are used at most once.
            synchronized (requestHeadersMap) {
                requestHeadersMap.remove(eventId);
            }
        }
    }

    private static int getResponseCodeSafe(final HttpURLConnection connection) {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    private static String getResponseMessageSafe(final HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

    private static NetworkEventGeneralCustom buildBeforeCustom(final HttpURLConnection connection) {
        return new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Before));
    }

    /**
     * Without a buffer, readBody fetches the content through getContent at response time.
     */
    private NetworkEventGeneralCustom buildCompleteCustom(final HttpURLConnection connection) {
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(getHeaders(connection, NetworkEventType.Complete));
        custom.setBodyInfo(readBody(connection, null));
        return custom;
    }

    /**
     * IsExceeded is checked first, so an overflowed buffer is never decoded. A non-empty buffer is
     * decoded in full, with no char limit.
     */
    private BodyInfo bodyFromBuffer(BufferInfo bufferInfo, Charset charset) {
        if (bufferInfo.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        if (bufferInfo.Buffer != null && bufferInfo.Buffer.length != 0) {
            return BodyInfo.fromBody(new String(bufferInfo.Buffer, charset));
        }
        return BodyInfo.fromNoBodyReason(NoBodyReason.None);
    }

    /**
     * Decides whether and how to capture a response body. Disabled input or a content length of 0
     * gives None, while -1 (unknown length) passes both this check and the size limit. Unless the
     * config allows bodies without a type, a missing or non-textual Content-Type ends the read
     * with a reason.
     */
    private BodyInfo readBody(final HttpURLConnection connection, BufferInfo bufferInfo) {
        if (connection.getDoInput() && connection.getContentLength() != 0) {
            MediaType contentType = null;
            if (!SessionManager.getInstance().getReportConfig().isRecordHttpBodyWithoutType()) {
                String contentTypeString = connection.getContentType();

                if (StringUtils.isNullOrEmpty(contentTypeString)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                }

                contentType = NetworkUtils.parseMediaType(contentTypeString);

                if (!NetworkUtils.isTextual(contentType == null ? null : new ContentType(contentType.type(), contentType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
            }

            // Example: with maxDataSize 10000 and Content-Length 12000, the result is SizeTooLarge
            // and nothing is read.
            if (connection.getContentLength() > SessionManager.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            try {
                // The charset is chosen in order: the charset parameter of Content-Type, then the
                // Charset header, then the platform default. When the type checks are skipped,
                // contentType stays null and the parameter is never consulted.
                Charset charset = contentType == null ? null : contentType.charset();

                if (charset == null) {
                    String charsetString = connection.getHeaderField("Charset");
                    if (!StringUtils.isNullOrEmpty(charsetString) && !Charset.isSupported(charsetString))
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    charset = charsetString == null ? Charset.defaultCharset() : Charset.forName(charsetString);
                }

                // A captured buffer takes priority over the live content, so the closed-stream
                // path decodes the bytes that were actually read.
                if (bufferInfo != null) {
                    return bodyFromBuffer(bufferInfo, charset);
                }

                // Content that is neither a buffered source nor a markable InputStream falls
                // through to CantReadData.
                Object content = connection.getContent();

                /*
                    getContent may return a buffered source, which is read reflectively;
                    plain input streams are read up to a limited number of characters.
                */
                if (NetworkEventBuilder.isRealBufferedSource(content)) {
                    return NetworkEventBuilder.readBodyReflectively(content, charset);
                }
                else if (content instanceof InputStream) {
                    BodyInfo body = readStreamBody((InputStream)content, charset);

                    if (body != null) {
                        return body;
                    }
                }

            } catch (Exception e) {
                JalvibexLogger.logError(logTag, "Failed to get json representation of HttpURLConnection content.", e);
            }

            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
        return BodyInfo.fromNoBodyReason(NoBodyReason.None);
    }

    private static Map<String, Object> getHeaders(final HttpURLConnection connection, NetworkEventType type) {
        Map<String, Object> result = new HashMap<>();

        Map<String, List<String>> fields = type == NetworkEventType.Before
                ? connection.getRequestProperties()
                : connection.getHeaderFields();

        if (fields != null) {
            for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
                String key;
                // HttpURLConnection reports the status line under a null key. Response maps give
                // it a fixed name, while a null key in the request properties stays null.
                if (entry.getKey() == null && type == NetworkEventType.Complete) {
                    key = "Http-Status-Line(null)";
                } else {
                    key = entry.getKey();
                }
                List<String> value = entry.getValue();
                result.put(key, value != null && value.size() == 1 ? value.get(0) : value);
            }
        }

        return result;
    }

    /**
     * Returns null when the input stream cannot be opened or when the type cannot be guessed from
     * it.
     */
    private static String guessContentType(final HttpURLConnection connection) {
        String contentType = null;

        try {
            contentType = URLConnection.guessContentTypeFromStream(connection.getInputStream());
        }
        catch (IOException e) {
            JalvibexLogger.logError(logTag, "Failed to get connection input stream", e);
        }

        return contentType;
    }

}
