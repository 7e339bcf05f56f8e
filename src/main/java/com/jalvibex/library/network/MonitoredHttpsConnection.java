/*
 * Wraps an existing HttpsURLConnection so that calls touching the exchange are reported to a
 * ConnectionMonitor, while all state and behaviour come from the delegate. Configuration getters
 * and setters forward directly. connect, status, header, content and error-stream calls call
 * beginCall before the delegate and endCall after it returns normally; when the delegate throws,
 * they call recordError and rethrow. Input and output streams are not returned straight from the
 * delegate but built by the monitor's wrap methods around it. The superclass is constructed with a
 * null URL and its fields are never configured, so any new override must also go through delegate.
 */
package com.jalvibex.library.network;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

class MonitoredHttpsConnection extends HttpsURLConnection {
    private final static String logTag = MonitoredHttpsConnection.class.getSimpleName();

    /**
     * Every overridden method reads or changes this connection; the fields this object inherits
     * stay at their defaults.
     */
    private HttpsURLConnection delegate;
    /**
     * Created once per wrapper around the same delegate, so every notification for this connection
     * goes to one monitor.
     */
    private final ConnectionMonitor connectionMonitor;

    MonitoredHttpsConnection(HttpsURLConnection delegate) {
        // Null is passed as the URL. getURL is overridden to return the delegate's URL, so callers
        // still see the real address.
        super(null);

        this.delegate = delegate;
        this.connectionMonitor = new ConnectionMonitor(this.delegate, false, logTag);
    }

    @Override
    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public void disconnect() {
        // Forwarded without any begin or end notification.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // notifyEnd is left to a later getter; a failure is reported here with notifyError, since
        // no getter may follow it.
        notifyStart();
        try {
            delegate.connect();
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hv) {
        delegate.setHostnameVerifier(hv);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public InputStream getErrorStream() {
        // This method declares no checked exceptions. Catching Exception and rethrowing compiles
        // because only runtime exceptions can reach the catch.
        notifyStart();
        InputStream result;

        try {
            result = delegate.getErrorStream();
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        // In the begin/try/end pattern, endCall runs only after the delegate returns normally. A
        // failing call therefore produces beginCall, then recordError, and no endCall.
        notifyStart();
        int result;

        try {
            result = delegate.getResponseCode();
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public String getResponseMessage() throws IOException {
        notifyStart();
        String result;

        try {
            result = delegate.getResponseMessage();
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getContentEncoding() {
        notifyStart();
        String result;

        try {
            result = delegate.getContentEncoding();
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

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

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        notifyStart();
        long result;

        try {
            // Bracketed like the other header getters. The delegate returns defaultValue when the
            // header is missing or cannot be parsed as a date.
            result = delegate.getHeaderFieldDate(field, defaultValue);
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        // TargetApi marks this long overload as KITKAT-level for lint; the int overload below
        // carries no such mark.
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        notifyStart();
        Object result;

        try {
            result = delegate.getContent();
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getContent(Class[] types) throws IOException {
        notifyStart();
        Object result;

        try {
            result = delegate.getContent(types);
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public int getContentLength() {
        // Response-header getters like this one can make the delegate connect and read the
        // response, so they are bracketed. Request-property getters are not.
        notifyStart();
        int result;

        try {
            result = delegate.getContentLength();
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public String getContentType() {
        notifyStart();
        String result;

        try {
            result = delegate.getContentType();
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    /**
     * Reads the header through getHeaderFieldDate, so the monitor is notified as for any other
     * response header.
     */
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
        // Takes the same route as getDate, so expiry lookups are reported too; 0 comes back when
        // the header is absent.
        return getHeaderFieldDate("expires", 0);
    }

    @Override
    public String getHeaderField(int pos) {
        notifyStart();
        String result;

        try {
            result = delegate.getHeaderField(pos);
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        notifyStart();
        Map<String, List<String>> result;

        try {
            result = delegate.getHeaderFields();
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Request properties are read from the delegate without notifications, unlike the
        // bracketed getHeaderFields above.
        return delegate.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        notifyStart();
        String result;

        try {
            result = delegate.getHeaderField(key);
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        notifyStart();
        int result;

        try {
            result = delegate.getHeaderFieldInt(field, defaultValue);
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        notifyStart();
        String result;

        try {
            result = delegate.getHeaderFieldKey(posn);
        }
        catch (Exception ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        notifyStart();
        InputStream result;

        try {
            // The caller reads from whatever wrapInputStream returns for the delegate, not from
            // the delegate's own stream. endCall here follows only obtaining the stream, not
            // reading it.
            result = this.connectionMonitor.wrapInputStream(this.delegate);
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        notifyEnd();

        return result;
    }

    @Override
    public long getLastModified() {
        // Like getDate and getExpiration, this goes through getHeaderFieldDate, so it is monitored
        // and defaults to 0.
        return getHeaderFieldDate("last-modified", 0);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Only notifyStart is sent on success; no notifyEnd follows. An IOException gets
        // notifyError.
        notifyStart();
        OutputStream result;

        try {
            // As with input, the caller writes to the stream that wrapOutputStream returns for the
            // delegate.
            result = this.connectionMonitor.wrapOutputStream(this.delegate);
        }
        catch (IOException ex) {
            notifyError(ex);
            throw ex;
        }

        return result;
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

    @Override
    public String toString() {
        // Returns the delegate's text, so logs show the underlying connection rather than the
        // wrapper.
        return delegate.toString();
    }

    /**
     * These three helpers are the only callers of beginCall, endCall and recordError in this
     * class.
     */
    private void notifyStart() {
        this.connectionMonitor.beginCall();
    }

    private void notifyEnd() {
        this.connectionMonitor.endCall();
    }

    private void notifyError(Exception exception) {
        this.connectionMonitor.recordError(exception);
    }

}
