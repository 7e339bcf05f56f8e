/*
 * Captures serializable details of a WebView loading error: flags from the failing request, and
 * the error code with its WebViewClient constant name. The nested Request and Error classes copy
 * values out of the platform WebResourceRequest and WebResourceError without keeping those
 * objects. Their no-argument constructors build empty instances. Inside this class, Error names
 * the nested class, not java.lang.Error.
 */
package com.jalvibex.library.network.data;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.Serializable;

public class WebViewErrorInfo implements Serializable {

    /**
     * Either part may stay null when not supplied, and toString then prints null for it.
     */
    public Request Request;
    public Error Error;

    public static class Request implements Serializable
    {
        @VisibleForTesting
        public Request() {}

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Request(WebResourceRequest request)
        {
            // A null request leaves HasGesture and IsForMainFrame false and IsRedirect null.
            if (request == null) {
                return;
            }

            HasGesture = request.hasGesture();
            IsForMainFrame = request.isForMainFrame();
            // isRedirect is only available from Android N, so on older versions IsRedirect stays
            // null, meaning unknown rather than false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                IsRedirect = request.isRedirect();
            }
        }

        public boolean HasGesture;
        public boolean IsForMainFrame;
        /**
         * Boxed so that null can mean the value was not available.
         */
        public Boolean IsRedirect;

        @Override
        public String toString() {
            return "Request{" +
                    "HasGesture=" + HasGesture +
                    ", IsForMainFrame=" + IsForMainFrame +
                    ", IsRedirect=" + IsRedirect +
                    '}';
        }
    }

    public static class Error implements Serializable
    {
        @VisibleForTesting
        public Error() {}

        @RequiresApi(api = Build.VERSION_CODES.M)
        public Error(WebResourceError error)
        {
            // A null error leaves ErrorCode at 0 and ErrorCodeName null.
            if (error == null) {
                return;
            }

            ErrorCode = error.getErrorCode();
            // A code outside the known list gives null and leaves ErrorCodeName null; for example,
            // ERROR_TIMEOUT becomes "WebViewClient.ERROR_TIMEOUT".
            final String codeName = getCodeNameBase(ErrorCode);
            if (codeName != null) {
                ErrorCodeName = "WebViewClient." + codeName;
            }
        }

        @Override
        public String toString() {
            return "Error{" +
                    "ErrorCode=" + ErrorCode +
                    ", ErrorCodeName='" + ErrorCodeName + '\'' +
                    '}';
        }

        public int ErrorCode;

        /** Error code name, null if ErrorCode is unknown */
        public String ErrorCodeName;

        /**
         * Maps a WebViewClient error constant to its bare name; the constructor adds the class
         * prefix.
         */
        private static String getCodeNameBase(int errorCode) {
            switch (errorCode) {

                case WebViewClient.ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN";
                case WebViewClient.ERROR_HOST_LOOKUP:
                    return "ERROR_HOST_LOOKUP";
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    return "ERROR_UNSUPPORTED_AUTH_SCHEME";
                case WebViewClient.ERROR_AUTHENTICATION:
                    return "ERROR_AUTHENTICATION";
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    return "ERROR_PROXY_AUTHENTICATION";
                case WebViewClient.ERROR_CONNECT:
                    return "ERROR_CONNECT";
                case WebViewClient.ERROR_IO:
                    return "ERROR_IO";
                case WebViewClient.ERROR_TIMEOUT:
                    return "ERROR_TIMEOUT";
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    return "ERROR_REDIRECT_LOOP";
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    return "ERROR_UNSUPPORTED_SCHEME";
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    return "ERROR_FAILED_SSL_HANDSHAKE";
                case WebViewClient.ERROR_BAD_URL:
                    return "ERROR_BAD_URL";
                case WebViewClient.ERROR_FILE:
                    return "ERROR_FILE";
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    return "ERROR_FILE_NOT_FOUND";
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    return "ERROR_TOO_MANY_REQUESTS";
                default:
                    return null;
            }
        }
    }


    /**
     * Nested toString calls render as, for example,
     * WebViewErrorInfo{Request=Request{HasGesture=true, IsForMainFrame=true, IsRedirect=null},
     * Error=null}.
     */
    @Override
    public String toString() {
        return "WebViewErrorInfo{" +
                "Request=" + Request +
                ", Error=" + Error +
                '}';
    }
}
