/*
 * Turns OkHttp 2 and OkHttp 3 calls into NetworkEvent objects. The report methods decode the URL,
 * drop calls that NetworkUtils.isNotDataUrl rejects (thrown failures excepted), fill status,
 * method and size, attach a NetworkEventGeneralCustom with headers and a captured body, and pass
 * the event to NetworkMonitor.getInstance().postEvent. The direct body readers run ordered gates
 * (empty, media type, request charset, Content-Encoding, declared length) and report a refusal or
 * read error as a NoBodyReason. Response bodies are buffered up to the size cap and read from a
 * clone, so the app still gets every byte; readBodyReflectively does this through per-package
 * OkioReflector instances in reflectorCache.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.RecordingOptions;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

/**
 * Builds network events (before, redirect, complete and error) from OkHttp 2 and OkHttp 3
 * interceptor callbacks and posts them to the network monitor.
 */
class NetworkEventBuilder {
    private static final String logTag = NetworkEventBuilder.class.getSimpleName();

    /**
     * Reflectors are keyed by package name, so each Okio copy loaded under a different package gets
     * its own reflector; access is guarded by synchronizing on this map.
     */
    private static final HashMap<String, OkioReflector> reflectorCache = new HashMap<>();

    /**
     * Builds the final OkHttp 3 event for one call. A null response means the chain threw, so an
     * Errors event is built from the exception and the chain's request. Otherwise a Redirect event
     * is posted first when there was a prior response, then a Complete or Errors event chosen by
     * NetworkUtils.isSuccessCode on the status. Either kind is suppressed when its custom headers
     * carry Upgrade: websocket.
     */
    void reportResponse(Interceptor.Chain chain, Response response, String requestId, Exception ex) {
        NetworkEvent event;
        if (response == null) {
            event = createFailureEvent(chain, requestId, ex);
        } else {
            // The URL comes from the final request, so after a redirect it is the redirect target,
            // not the URL first requested.
            String url = getDecodedUrl(response.request());
            // This check runs before anything is posted, so a rejected URL produces no event at
            // all, not even a Redirect event.
            if (!NetworkUtils.isNotDataUrl(url)) {
                return;
            }
            // Posted before the final event, so the redirect appears ahead of the Complete or
            // Errors event that shares this requestId.
            reportRedirect(response, requestId);
            boolean successfulResponse = NetworkUtils.isSuccessCode(response.code());
            // A status that isSuccessCode rejects becomes an Errors event and also gets
            // response.message() as its error text below; the numeric code is stored in
            // event.status either way.
            NetworkEventType type = successfulResponse ?
                    NetworkEventType.Complete :
                    NetworkEventType.Errors;
            event = new NetworkEvent(requestId, type.toString());
            // This is the declared length, which OkHttp reports as -1 when unknown; it is stored
            // as is and is not the number of bytes captured.
            event.setSize(response.body() == null ? 0 : response.body().contentLength());
            event.url = url;
            event.custom = createResponseCustom(response);
            event.status = response.code();

            // True only when the whole response came from the cache; a conditional hit revalidated
            // over the network has both responses set and is not flagged.
            boolean isFromCache = (response.networkResponse() == null) && (response.cacheResponse() != null);
            if (isFromCache) {
                event.is_from_cache = isFromCache;
            }
            if (!successfulResponse) {
                event.error = response.message();
            }
            if (response.request() != null) {
                event.method = response.request().method();
            }
        }
        if (!isWebSocketUpgrade(event)) {
            NetworkMonitor.getInstance().postEvent(event);
        }
    }

    /**
     * OkHttp 2 counterpart of reportResponse with the same filtering, redirect and Complete or
     * Errors choice; the size comes from getOkHttp2ResponseLength because the OkHttp 2
     * contentLength() declares IOException, and the event is posted without the WebSocket-upgrade
     * check.
     */
    void reportOkHttp2Response(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String requestId, Exception ex) {
        NetworkEvent event;
        if (response == null) {
            event = createOkHttp2FailureEvent(chain, requestId, ex);
        } else {
            String url = getDecodedOkHttp2Url(response.request());
            if (!NetworkUtils.isNotDataUrl(url)) {
                return;
            }
            reportOkHttp2Redirect(response, requestId);
            boolean successfulResponse = NetworkUtils.isSuccessCode(response.code());
            NetworkEventType type = successfulResponse ?
                    NetworkEventType.Complete :
                    NetworkEventType.Errors;
            event = new NetworkEvent(requestId, type.toString());
            event.setSize(getOkHttp2ResponseLength(response));
            event.url = url;
            event.custom = createOkHttp2ResponseCustom(response);
            event.status = response.code();

            boolean isFromCache = (response.networkResponse() == null) && (response.cacheResponse() != null);
            if (isFromCache) {
                event.is_from_cache = isFromCache;
            }
            if (!successfulResponse) {
                event.error = response.message();
            }
            if (response.request() != null) {
                event.method = response.request().method();
            }
        }

        NetworkMonitor.getInstance().postEvent(event);
    }

    /**
     * Posts the Before event for an OkHttp 2 request: decoded URL, method, declared body length
     * and the request headers with a captured request body; nothing is posted when isNotDataUrl
     * rejects the URL.
     */
    void reportOkHttp2BeforeRequest(com.squareup.okhttp.Interceptor.Chain chain, String requestId) {
        String url = getDecodedOkHttp2Url(chain.request());

        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Before.toString());
        event.url = url;
        // A bodiless request gets size 0; getOkHttp2RequestLength repeats that check and also
        // turns an IOException into 0.
        event.setSize(chain.request().body() == null ? 0 : getOkHttp2RequestLength(chain.request()));
        event.custom = createOkHttp2RequestCustom(chain);
        event.method = chain.request().method();
        NetworkMonitor.getInstance().postEvent(event);
    }

    /**
     * OkHttp 3 Before event, built like the OkHttp 2 one but skipped when the request headers ask
     * for Upgrade: websocket.
     */
    void reportBeforeRequest(Interceptor.Chain chain, String requestId) {
        String url = getDecodedUrl(chain.request());

        if (!NetworkUtils.isNotDataUrl(url)) {
            return;
        }

        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Before.toString());
        event.url = url;
        event.setSize(chain.request().body() == null ? 0 : getRequestLength(chain.request()));
        event.custom = createRequestCustom(chain);
        event.method = chain.request().method();
        if (!isWebSocketUpgrade(event)) {
            NetworkMonitor.getInstance().postEvent(event);
        }
    }

    /**
     * Uri.decode turns percent escapes back into characters, e.g. a%20b becomes "a b", so events
     * carry readable URLs; a null request or URL gives null.
     */
    private static String getDecodedOkHttp2Url(Request request) {
        return request == null || request.url() == null ? null : Uri.decode(request.url().toString());
    }

    static String getDecodedUrl(okhttp3.Request request) {
        return request == null || request.url() == null ? null : Uri.decode(request.url().toString());
    }

    /**
     * Failure events carry only the exception text, the decoded URL and the method; no status or
     * size is set since no response exists.
     */
    private static NetworkEvent createOkHttp2FailureEvent(com.squareup.okhttp.Interceptor.Chain chain, String requestId, Exception ex) {
        NetworkEvent event = createErrorEvent(requestId, ex);
        event.url = getDecodedOkHttp2Url(chain.request());
        event.method = chain.request().method();
        return event;
    }

    private static NetworkEvent createFailureEvent(Interceptor.Chain chain, String requestId, Exception ex) {
        NetworkEvent event = createErrorEvent(requestId, ex);
        event.url = getDecodedUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    /**
     * Shared by both failure builders: the exception is flattened to text with
     * IoUtils.fromExceptionToString and stored as the custom error.
     */
    private static NetworkEvent createErrorEvent(String requestId, Exception ex) {
        NetworkEvent event = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
        event.custom = new NetworkEventGeneralCustom();
        event.custom.setError(IoUtils.fromExceptionToString(ex));
        return event;
    }

    /**
     * Only the immediate priorResponse is examined, so after two hops (301 then 302) a single
     * Redirect event is posted with status 302 and the final request's URL and method.
     */
    private static void reportRedirect(Response response, String requestId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            NetworkEvent redirectEvent = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
            redirectEvent.url = getDecodedUrl(response.request());
            redirectEvent.status = response.priorResponse().code();
            if (response.request() != null) {
                redirectEvent.method = response.request().method();
            }
            NetworkMonitor.getInstance().postEvent(redirectEvent);
        }
    }

    private static void reportOkHttp2Redirect(com.squareup.okhttp.Response response, String requestId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            NetworkEvent redirectEvent = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
            redirectEvent.url = getDecodedOkHttp2Url(response.request());
            redirectEvent.status = response.priorResponse().code();
            if (response.request() != null) {
                redirectEvent.method = response.request().method();
            }
            NetworkMonitor.getInstance().postEvent(redirectEvent);
        }
    }

    /**
     * Maps each header name to a String when it occurs once and to the List of all its values when
     * repeated, e.g. two Set-Cookie lines give a two-element list while one Accept line gives its
     * plain value. A null Headers yields an empty map. WebSocketEventReporter uses it too.
     */
    static Map<String, Object> getHeaderMap(Headers headers) {
        Map<String, Object> headerNames = new HashMap<>();
        if (headers != null && headers.names() != null) {
            Set<String> names = headers.names();
            for (String name : names) {
                List<String> value = headers.values(name);
                Object propertyValue = (value != null && value.size() == 1) ? value.get(0) : value;
                headerNames.put(name, propertyValue);
            }
        }
        return headerNames;
    }

    /**
     * Adds Content-Type from the body's media type when the header map has no entry under that
     * key, so the event shows the body type even when it is not among the explicit request
     * headers.
     */
    private static Map<String, Object> getRequestHeaders(okhttp3.Request request) {
        Map<String, Object> headers = getHeaderMap(request.headers());
        if (headers.containsKey("Content-Type") == false && request.body() != null) {
            RequestBody body = request.body();
            if (body.contentType() != null) {
                headers.put("Content-Type", body.contentType().toString());
            }
        }
        return headers;
    }

    private static Map<String, Object> getOkHttp2RequestHeaders(Request request) {
        Map<String, Object> headers = getOkHttp2HeaderMap(request.headers());
        if (headers.containsKey("Content-Type") == false && request.body() != null) {
            com.squareup.okhttp.RequestBody body = request.body();
            if (body.contentType() != null) {
                headers.put("Content-Type", body.contentType().toString());
            }
        }
        return headers;
    }

    /**
     * Same single-value-or-list mapping as getHeaderMap, for OkHttp 2 headers.
     */
    private static Map<String, Object> getOkHttp2HeaderMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> headerNames = new HashMap<>();
        if (headers != null && headers.names() != null) {
            Set<String> names = headers.names();
            for (String name : names) {
                List<String> value = headers.values(name);
                Object propertyValue = (value != null && value.size() == 1) ? value.get(0) : value;
                headerNames.put(name, propertyValue);
            }
        }
        return headerNames;
    }


    private static NetworkEventGeneralCustom createOkHttp2ResponseCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> headers = getOkHttp2HeaderMap(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);

        custom.setBodyInfo(readOkHttp2ResponseBody(response));
        return custom;
    }

    /**
     * The response custom holds the response headers plus whatever readResponseBody captured, or
     * the reason it captured nothing.
     */
    private static NetworkEventGeneralCustom createResponseCustom(Response response) {
        Map<String, Object> headers = getHeaderMap(response.headers());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);

        custom.setBodyInfo(readResponseBody(response));
        return custom;
    }

    /**
     * Gates run in order: no body or declared length 0 gives None; an unsupported media type gives
     * UnsupportedContentType; a Content-Encoding other than identity gives EncodedContent; a
     * declared length above getMaxDataSize gives SizeTooLarge; otherwise readBodySource buffers
     * and reads the text. An unknown length of -1 passes both length checks, and readBodySource
     * then enforces the cap on the bytes actually buffered. Read errors become CantReadData.
     */
    static BodyInfo readResponseBody(Response response) {
        if (response.body() == null || response.body().contentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        // A body with no content type is captured only when the RecordHttpBodyWithoutType option is set.
        boolean allowUnknown = SessionManager.getInstance().getReportConfig().isRecordHttpBodyWithoutType();
        MediaType type = response.body().contentType();
        if (!isSupportedMediaType(type, allowUnknown)) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
        } else if (hasEncodedContent(response.headers())) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
        }

        try {
            if (response.body().contentLength() > SessionManager.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            // A null media type, or one without a charset parameter, passes null and
            // readBodySource falls back to the platform default.
            return readBodySource(response.body().source(), type == null ? null : type.charset());
        } catch (IOException ex) {
            JalvibexLogger.logError(logTag, "Failed to read response body", ex);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * OkHttp 2 version of readResponseBody; its declared-length gate compares against the report
     * config's getMaxFileSize, while readBodySource still caps the buffered bytes at
     * getMaxDataSize. The try also covers contentLength(), which can throw IOException in OkHttp
     * 2.
     */
    private static BodyInfo readOkHttp2ResponseBody(com.squareup.okhttp.Response response) {
        try {

            if (response.body() == null || response.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            RecordingOptions recordingOptions = SessionManager.getInstance().getReportConfig();
            boolean allowUnknown = recordingOptions.isRecordHttpBodyWithoutType();
            com.squareup.okhttp.MediaType type = response.body().contentType();
            if (!isSupportedMediaType(type, allowUnknown)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            } else if (hasEncodedContent(response.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            } else if (response.body().contentLength() > recordingOptions.getMaxFileSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            } else {
                return readBodySource(response.body().source(), type == null ? null : type.charset());
            }
        } catch (IOException ex) {
            JalvibexLogger.logError(logTag, "Failed to read response body", ex);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * Captures a request body by having it write itself into an in-memory stream, since a request
     * body is written rather than read. The charset comes from the Content-Type parameter, then
     * charsetName (the request's Charset header), then the platform default; a named but
     * unsupported charset gives UnsupportedCharset. Any exception, including an illegal name
     * rejected by Charset.isSupported, becomes CantReadData.
     */
    private static BodyInfo readRequestBody(okhttp3.Request request, String charsetName) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            boolean allowUnknown = SessionManager.getInstance().getReportConfig().isRecordHttpBodyWithoutType();
            MediaType type = request.body().contentType();
            if (!isSupportedMediaType(type, allowUnknown)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            Charset charset = type == null ? null : type.charset();
            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    JalvibexLogger.logWarning(logTag, MessageFormat.format("Charset {0} is not supported on Android", charsetName));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                } else {
                    // Charset.forName is reached only for a name that isSupported accepted; with
                    // no name the platform default is used.
                    charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
                }
            }

            // Checked after the charset, so an unsupported charset is reported even for an encoded
            // body.
            if (hasEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (request.body().contentLength() > SessionManager.getInstance().getMaxDataSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            // The stream is sized from the declared length; writeTo goes through a buffered Okio
            // sink whose bytes reach the stream only after the flush below.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(((int) request.body().contentLength()));
            Sink byteArraySink = Okio.sink(byteArrayOutputStream);
            BufferedSink byteArrayBuffer = Okio.buffer(byteArraySink);

            try {
                request.body().writeTo(byteArrayBuffer);
                byteArrayBuffer.flush();
                return BodyInfo.fromBody(new String(byteArrayOutputStream.toByteArray(), charset));
            } finally {
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ex) {
            JalvibexLogger.logError(logTag, "Failed to read response body", ex);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * OkHttp 2 version of readRequestBody with the same gate order; its length gate uses the
     * report config's getMaxFileSize.
     */
    private static BodyInfo readOkHttp2RequestBody(Request request, String charsetName) {
        try {

            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            RecordingOptions recordingOptions = SessionManager.getInstance().getReportConfig();
            boolean allowUnknown = recordingOptions.isRecordHttpBodyWithoutType();
            com.squareup.okhttp.MediaType type = request.body().contentType();
            if (!isSupportedMediaType(type, allowUnknown)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
            Charset charset = type == null ? null : type.charset();
            if (charset == null) {
                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    JalvibexLogger.logWarning(logTag, MessageFormat.format("Charset {0} is not supported on Android", charsetName));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                } else {
                    charset = StringUtils.isNullOrEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
                }
            }

            if (hasEncodedContent(request.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            if (request.body().contentLength() > recordingOptions.getMaxFileSize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(((int) request.body().contentLength()));
            Sink byteArraySink = Okio.sink(byteArrayOutputStream);
            BufferedSink byteArrayBuffer = Okio.buffer(byteArraySink);

            try {
                request.body().writeTo(byteArrayBuffer);
                byteArrayBuffer.flush();
                return BodyInfo.fromBody(new String(byteArrayOutputStream.toByteArray(), charset));
            } finally {
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (Exception ignore) {
                }
            }

        } catch (Exception ex) {
            JalvibexLogger.logError(logTag, "Failed to read response body", ex);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * Creates at most one OkioReflector per package name; the lock covers both lookup and insert,
     * so concurrent callers share one instance.
     */
    private static OkioReflector getOrCreateReflector(String basePackage) {
        synchronized (reflectorCache) {
            OkioReflector reflector = reflectorCache.get(basePackage);
            if (reflector == null) {
                reflector = new OkioReflector(basePackage);
                reflectorCache.put(basePackage, reflector);
            }
            return reflector;
        }
    }

    /**
     * Asking for one byte more than the cap tells a body of exactly maxSize apart from a longer
     * one: with maxSize 1000, a 1000-byte body buffers 1000 bytes and is read, while a 5000-byte
     * body buffers at least 1001 and yields SizeTooLarge. request returns false rather than
     * throwing when the body is shorter.
     */
    private static BodyInfo readBodySource(BufferedSource bufferedSource, Charset charset) throws IOException {
        int maxSize = SessionManager.getInstance().getMaxDataSize();
        bufferedSource.request(maxSize + 1);
        Buffer buffer = bufferedSource.buffer();
        if (buffer.size() > maxSize) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }
        // Null here means the Content-Type gave no charset.
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        // Reading a clone leaves the source's own buffer untouched, so the app later reads the
        // full body; reading the buffer directly would consume those bytes.
        Buffer clonedBuffer = buffer.clone();
        return BodyInfo.fromBody(clonedBuffer.readString(charset));
    }

    /**
     * Same capture as readBodySource, for body objects from an Okio copy whose classes are not
     * referenced directly: the needed fields and methods come from the OkioReflector cached for
     * the body's package name. Returns null when the class reports no package, and lets reflection
     * failures propagate to the caller.
     */
    public static BodyInfo readBodyReflectively(Object bodySource, Charset responseCharset) throws Exception {
        String basePackage;
        Package bodyPackage = bodySource.getClass().getPackage();
        if (bodyPackage == null) {
            return null;
        }

        basePackage = bodyPackage.getName();
        OkioReflector reflector = getOrCreateReflector(basePackage);
        // The outer-field accessor yields the buffered source that encloses bodySource, and its
        // buffer method yields the internal buffer that the size check and clone work on.
        Object bufferedSource = reflector.getBufferedSourceOuterField().get(bodySource);
        Object buffer = reflector.getBufferMethod().invoke(bufferedSource);
        Method requestMethod = reflector.getRequestMethod();
        // The same cap as readBodySource, read again from SessionManager on each call.
        int maxSize = SessionManager.getInstance().getMaxDataSize();

        // Source offers request(): read the buffered data as a string
        if (requestMethod != null) {
            requestMethod.invoke(bufferedSource, maxSize + 1);
            // The size method returns a boxed Long through reflection, hence the cast and
            // unboxing.
            long sizeBuffer = ((Long) reflector.getBufferSizeMethod().invoke(buffer)).longValue();
            if (sizeBuffer > maxSize) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            Object cloneBuffer = reflector.getBufferCloneMethod().invoke(buffer);
            return BodyInfo.fromBody((String) reflector.getReadStringMethod().invoke(cloneBuffer, responseCharset));
        } else { // Otherwise fall back to require() and read the bytes; a short body ends in EOFException
            Method requireMethod = reflector.getRequireMethod();

            try {
                // Through reflection, the EOFException that require throws for a body shorter than
                // maxSize + 1 arrives wrapped in InvocationTargetException; that case is expected
                // and ignored, and any other cause is rethrown.
                requireMethod.invoke(bufferedSource, (maxSize + 1));
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof EOFException)) {
                    throw e;
                }
            }

            // This path uses the reflector's separate buffer size, clone and readBytes methods,
            // reading exactly sizeBuffer raw bytes from the clone and decoding them with
            // responseCharset.
            long sizeBuffer = ((Long) reflector.getOkBufferSizeMethod().invoke(buffer)).longValue();
            if (sizeBuffer > maxSize) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }
            Object cloneOkBuffer = reflector.getOkBufferCloneMethod().invoke(buffer);
            byte[] data = (byte[]) reflector.getReadBytesMethod().invoke(cloneOkBuffer, sizeBuffer);
            return BodyInfo.fromBody(new String(data, responseCharset));
        }
    }

    /**
     * True only when the simple name given by StringUtils.getSimpleClassName is exactly
     * RealBufferedSource$1; a null source gives false.
     */
    public static boolean isRealBufferedSource(Object bufferedSource) {
        if (bufferedSource == null) return false;
        String className = StringUtils.getSimpleClassName(bufferedSource.getClass().getName());
        return "RealBufferedSource$1".equals(className);
    }

    /**
     * An absent header or identity (any case) means plain bytes; any other value, such as gzip or
     * br, counts as encoded.
     */
    private static boolean hasEncodedContent(Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return !(encoding == null || encoding.equalsIgnoreCase("identity"));
    }

    private static boolean hasEncodedContent(com.squareup.okhttp.Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return !(encoding == null || encoding.equalsIgnoreCase("identity"));
    }

    private static boolean isSupportedMediaType(com.squareup.okhttp.MediaType type, boolean withUnknownType) {
        return type == null ? withUnknownType : NetworkUtils.isTextual(new ContentType(type.type(), type.subtype()));
    }

    /**
     * A missing media type is accepted only when withUnknownType is set; otherwise
     * NetworkUtils.isTextual judges the type and subtype pair, without parameters such as charset.
     */
    private static boolean isSupportedMediaType(MediaType type, boolean withUnknownType) {
        return type == null ? withUnknownType : NetworkUtils.isTextual(new ContentType(type.type(), type.subtype()));
    }

    /**
     * The request's Charset header, if present, becomes the fallback charset name for
     * readRequestBody.
     */
    private static NetworkEventGeneralCustom createRequestCustom(Interceptor.Chain chain) {
        Map<String, Object> headers = getRequestHeaders(chain.request());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);
        Headers myHeaders = chain.request().headers();
        custom.setBodyInfo(readRequestBody(chain.request(), myHeaders.get("Charset")));
        return custom;
    }

    private static NetworkEventGeneralCustom createOkHttp2RequestCustom(com.squareup.okhttp.Interceptor.Chain chain) {
        Map<String, Object> headers = getOkHttp2RequestHeaders(chain.request());
        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom(headers);
        com.squareup.okhttp.Headers myHeaders = chain.request().headers();
        custom.setBodyInfo(readOkHttp2RequestBody(chain.request(), myHeaders.get("Charset")));
        return custom;
    }

    /**
     * A length failure reports 0 rather than aborting the event.
     */
    private static long getOkHttp2ResponseLength(com.squareup.okhttp.Response response) {
        if (response.body() == null) {
            return 0;
        }
        long length = 0;
        try {
            length = response.body().contentLength();
        } catch (IOException ignored) {
        }
        return length;
    }

    private static long getRequestLength(okhttp3.Request request) {
        if (request.body() == null) {
            return 0;
        }
        long length = 0;
        try {
            length = request.body().contentLength();
        } catch (IOException ignored) {
        }
        return length;
    }

    private static long getOkHttp2RequestLength(Request request) {
        if (request.body() == null) {
            return 0;
        }
        long length = 0;
        try {
            length = request.body().contentLength();
        } catch (IOException ignored) {
        }
        return length;
    }

    /**
     * True only when the custom headers hold a single Upgrade value equal to websocket, ignoring
     * case; a repeated Upgrade header is stored as a List and does not match.
     */
    private static boolean isWebSocketUpgrade(NetworkEvent event) {
        if (event.custom == null || event.custom.headers == null) {
            return false;
        }
        Object upgrade = event.custom.headers.get("Upgrade");
        return (upgrade instanceof String) && "websocket".equalsIgnoreCase((String) upgrade);
    }
}
