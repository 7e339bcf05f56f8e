/*
 * URL stream handler that has the two given handlers open each connection, by calling their
 * protected openConnection(URL) through reflection, and then wraps the result for monitoring. An
 * HttpsURLConnection becomes a MonitoredHttpsConnection, any other HttpURLConnection becomes a
 * WrappedHttpURLConnection, and other connection types are returned as they are. A failure while
 * opening or wrapping is logged and rethrown as an IOException.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Reflection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

public class WrappingStreamHandler extends URLStreamHandler {
	private static final String TAG = WrappingStreamHandler.class.getSimpleName();

	private URLStreamHandler httpsHandler;
	private URLStreamHandler httpHandler;

	/**
	 * Looked up once at construction and made accessible, because openConnection is protected on
	 * URLStreamHandler.
	 */
	private Method httpsOpenMethod;
	private Method httpOpenMethod;

	public WrappingStreamHandler(URLStreamHandler httpsHandler, URLStreamHandler httpHandler) {
		this.httpsHandler = httpsHandler;
		this.httpHandler = httpHandler;

		initReflection();
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Only the protocol "https" picks the https handler; every other protocol goes to the http
		// handler.
		boolean isHttps = "https".equals(u.getProtocol());
		try {
			URLConnection connection = isHttps
					?
					(URLConnection) httpsOpenMethod.invoke(httpsHandler, u)
					:
					(URLConnection) httpOpenMethod.invoke(httpHandler, u)
					;

			// The https check must come first, because an HttpsURLConnection is also an
			// HttpURLConnection.
			if (connection instanceof HttpsURLConnection) {
				return new MonitoredHttpsConnection((HttpsURLConnection)connection);
			} else if (connection instanceof HttpURLConnection) {
				return new WrappedHttpURLConnection((HttpURLConnection) connection);
			} else {
				return connection;
			}
		} catch (Exception e) {
			String errorMessage = "Failed to wrap base openConnection(). isHttps = " + isHttps;
			JalvibexLogger.logError(TAG, errorMessage, e);
			// The original exception is kept as the cause, so the logged and thrown errors point
			// to the same failure.
			throw new IOException(errorMessage, e);
		}
	}

	private void initReflection() {
		Class<?> argumentTypes[] = new Class<?>[] { URL.class };

		try {
			httpsOpenMethod = Reflection.findMethod(null, httpsHandler.getClass(), "openConnection", argumentTypes, true);
			httpsOpenMethod.setAccessible(true);

			httpOpenMethod = Reflection.findMethod(null, httpHandler.getClass(), "openConnection", argumentTypes, true);
			httpOpenMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			// Fall back to the https handler's method for plain http.
			if (httpsHandler != null) {
				httpOpenMethod = httpsOpenMethod;
			}
		}
	}
}
