/*
 * Wraps an HttpURLConnection so that each call that reads the response is reported to a
 * ConnectionMonitor. Setters and request-side getters pass straight to the delegate. Response
 * getters, header reads, content and stream calls are bracketed by beginCall and endCall, and an
 * exception raised in between goes to recordError and is rethrown unchanged. super receives a null
 * URL, while the overrides all forward to delegate, directly or through the monitor.
 */
package com.jalvibex.library.network;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

class WrappedHttpURLConnection extends HttpURLConnection {

	private static final String TAG = WrappedHttpURLConnection.class.getSimpleName();

	/**
	 * The real connection that does the network work.
	 */
	private HttpURLConnection delegate;
	/**
	 * Receives beginCall, endCall and recordError for this connection and wraps its streams.
	 */
	private final ConnectionMonitor monitor;

	WrappedHttpURLConnection(HttpURLConnection connectionDelegate) {
		// HttpURLConnection gets no URL; getURL answers from the delegate instead.
		super(null);
		this.delegate = connectionDelegate;
		this.monitor = new ConnectionMonitor(this.delegate, false, TAG);
	}

	@Override
	public boolean usingProxy() {
		return delegate.usingProxy();
	}

	@Override
	public void connect() throws IOException {
		// endCall is not reported here; a later getter is expected to report it. A failure is
		// recorded here, since no getter may follow it.
		beginCall();
		try {
			delegate.connect();
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public String getRequestMethod() {
		return delegate.getRequestMethod();
	}

	/**
	 * Forwarded without beginCall, so closing is not reported as a call.
	 */
	@Override
	public void disconnect() {
		delegate.disconnect();
	}

	@Override
	public Permission getPermission() throws IOException {
		return delegate.getPermission();
	}

	/**
	 * Pattern shared by the IOException getters: beginCall, forward, and endCall only after
	 * success; on failure recordError gets the exception, and the same one is rethrown so the
	 * caller sees the delegate's failure.
	 */
	@Override
	public int getResponseCode() throws IOException {
		beginCall();
		try {
			int result = delegate.getResponseCode();
			endCall();
			return result;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	/**
	 * Catches any Exception because this getter declares no checked exception; Java's precise
	 * rethrow lets the plain rethrow compile.
	 */
	@Override
	public InputStream getErrorStream() {
		beginCall();
		InputStream inputStream;
		try {
			inputStream = delegate.getErrorStream();
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		// Kept outside the try, so an exception from endCall itself is not passed to recordError.
		endCall();
		return inputStream;
	}

	@Override
	public String getResponseMessage() throws IOException {
		beginCall();
		try {
			String message = delegate.getResponseMessage();
			endCall();
			return message;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	/**
	 * Configuration setters forward without monitor calls, since they only change local settings.
	 */
	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		delegate.setRequestMethod(method);
	}

	@Override
	public String getContentEncoding() {
		beginCall();
		String result;
		try {
			result = delegate.getContentEncoding();
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return delegate.getInstanceFollowRedirects();
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		delegate.setInstanceFollowRedirects(followRedirects);
	}

	/**
	 * Also backs getDate, getExpiration and getLastModified, which pass header names with a
	 * default of 0, so all three are monitored through this method.
	 */
	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
		beginCall();
		long result;
		try {
			result = delegate.getHeaderFieldDate(field, defaultValue);
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		delegate.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		delegate.setChunkedStreamingMode(chunkLength);
	}

	/**
	 * TargetApi tells lint this override relies on the long overload added at API level 19
	 * (KITKAT).
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setFixedLengthStreamingMode(long contentLength) {
		delegate.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public boolean getAllowUserInteraction() {
		return delegate.getAllowUserInteraction();
	}

	@Override
	public Object getContent() throws IOException {
		beginCall();
		try {
			Object result = delegate.getContent();
			endCall();
			return result;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public Object getContent(Class[] types) throws IOException {
		beginCall();
		try {
			Object result = delegate.getContent(types);
			endCall();
			return result;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	/**
	 * The delegate's -1 for an unknown length passes through unchanged.
	 */
	@Override
	public int getContentLength() {
		beginCall();
		int result;
		try {
			result = delegate.getContentLength();
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public String getContentType() {
		beginCall();
		String result;
		try {
			result = delegate.getContentType();
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public long getDate() {
		return getHeaderFieldDate("date", 0);
	}

	@Override
	public boolean getDefaultUseCaches() {
		return delegate.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput() {
		return delegate.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return delegate.getDoOutput();
	}

	@Override
	public long getExpiration() {
		return getHeaderFieldDate("expires", 0);
	}

	/**
	 * On an HttpURLConnection, position 0 gives the status line; the position is forwarded as
	 * given.
	 */
	@Override
	public String getHeaderField(int position) {
		beginCall();
		String result;
		try {
			result = delegate.getHeaderField(position);
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		beginCall();
		Map<String, List<String>> map;
		try {
			map = delegate.getHeaderFields();
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return map;
	}

	/**
	 * Request-side getters forward without monitoring, as they only read values set locally.
	 */
	@Override
	public Map<String, List<String>> getRequestProperties() {
		return delegate.getRequestProperties();
	}

	@Override
	public void addRequestProperty(String field, String newValue) {
		delegate.addRequestProperty(field, newValue);
	}

	@Override
	public String getHeaderField(String key) {
		beginCall();
		String header;
		try {
			header = delegate.getHeaderField(key);
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return header;
	}

	/**
	 * The delegate returns defaultValue for a missing or non-numeric header.
	 */
	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
		beginCall();
		int value;
		try {
			value = delegate.getHeaderFieldInt(field, defaultValue);
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return value;
	}

	@Override
	public String getHeaderFieldKey(int posn) {
		beginCall();
		String result;
		try {
			result = delegate.getHeaderFieldKey(posn);
		} catch (Exception e) {
			recordError(e);
			throw e;
		}
		endCall();
		return result;
	}

	@Override
	public long getIfModifiedSince() {
		return delegate.getIfModifiedSince();
	}

	/**
	 * The delegate is handed to the monitor, which returns the stream; endCall runs as soon as
	 * that returns, before any of the body is read.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		beginCall();
		try {
			InputStream stream = monitor.wrapInputStream(delegate);
			endCall();
			return stream;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public long getLastModified() {
		return getHeaderFieldDate("last-modified", 0);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// endCall is left to a later call that reads the response. A failure to open the stream is
		// recorded here.
		beginCall();
		try {
			return monitor.wrapOutputStream(delegate);
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public String getRequestProperty(String field) {
		return delegate.getRequestProperty(field);
	}

	@Override
	public URL getURL() {
		return delegate.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return delegate.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean newValue) {
		delegate.setAllowUserInteraction(newValue);
	}

	@Override
	public void setDefaultUseCaches(boolean newValue) {
		delegate.setDefaultUseCaches(newValue);
	}

	@Override
	public void setDoInput(boolean newValue) {
		delegate.setDoInput(newValue);
	}

	@Override
	public void setDoOutput(boolean newValue) {
		delegate.setDoOutput(newValue);
	}

	@Override
	public void setIfModifiedSince(long newValue) {
		delegate.setIfModifiedSince(newValue);
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		delegate.setRequestProperty(field, newValue);
	}

	@Override
	public void setUseCaches(boolean newValue) {
		delegate.setUseCaches(newValue);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		delegate.setConnectTimeout(timeoutMillis);
	}

	@Override
	public int getConnectTimeout() {
		return delegate.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		delegate.setReadTimeout(timeoutMillis);
	}

	@Override
	public int getReadTimeout() {
		return delegate.getReadTimeout();
	}

	/**
	 * Returns the delegate's text, so logs show the real connection.
	 */
	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * Apart from the stream wrapping in getInputStream and getOutputStream, these three helpers
	 * are the only places the monitor is called.
	 */
	private void beginCall() {
		monitor.beginCall();
	}

	private void endCall() {
		monitor.endCall();
	}

	private void recordError(Exception e) {
		monitor.recordError(e);
	}
}
