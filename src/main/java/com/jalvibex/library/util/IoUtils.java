/*
 * Stream helpers that close without throwing, read a connection's body or a whole stream as UTF-8
 * text, write a string as UTF-8 bytes, render a throwable's stack trace to a string, and save a
 * bitmap as PNG. closeSilently swallows close failures and is used by the read and write helpers,
 * while writeBitmapToFile lets its close errors reach the caller.
 */
package com.jalvibex.library.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {
    private static final String ENCODING = "UTF-8";

    public static void closeSilently(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException ignored) { }
    }

    /**
     * HttpURLConnection throws on getInputStream for error statuses such as 404, so callers get
     * null instead of an exception and must check for it.
     */
    public static InputStream getInputStreamSilently(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /// @throws IOException
    public static String fromInputStreamToString(InputStream inputStream) throws IOException {
        char[] buffer = new char[8096];
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
            // available() only sizes the builder's initial capacity; the builder grows as text is
            // appended.
            StringBuilder sb = new StringBuilder(inputStream.available());

            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, count);
            }

            return sb.toString();
        } finally {
            // Closing the reader also closes the caller's inputStream.
            closeSilently(reader);
        }
    }

    /**
     * A write failure still propagates after the optional close, while a failure during that close
     * is swallowed.
     */
    public static void writeToOutputStream(OutputStream stream, String data, boolean isToClose) throws IOException {
        try {
            stream.write(data.getBytes(ENCODING));
        } finally {
            if (isToClose)
                closeSilently(stream);
        }
    }

    public static String fromExceptionToString(Throwable t) {
        if (t == null)
            return null;

        // The commons-io StringBuilderWriter collects the printed trace in memory.
        StringBuilderWriter sw = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(sw);

        try {
            t.printStackTrace(pw);
        } finally {
            try {
                pw.flush();
                pw.close();
            } catch (Exception ignored) { }
        }

        return sw.toString();
    }

    public static void writeBitmapToFile(Bitmap bitmap, String filePath) throws IOException {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } finally {
            // Closing the buffered stream writes what it holds and also closes fos, and a failure
            // of that write is thrown to the caller; fos is closed directly only if wrapping it
            // failed.
            if (bos != null) {
                bos.close();
            } else if (fos != null) {
                fos.close();
            }
        }
    }
}
