/*
 * Tags each OkHttp 2 (com.squareup.okhttp) call with a random UUID and reports it to the
 * NetworkMonitor singleton before the chain proceeds and again once it returns or throws.
 */
package com.jalvibex.library.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

public class JalvibexOkHttpInterceptor implements Interceptor {
    private static final String logTag = JalvibexOkHttpInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String requestId = UUID.randomUUID().toString();

        NetworkMonitor.getInstance().postOkHttp2BeforeEvent(chain, requestId);

        Response currentResponse = null;

        try {
            currentResponse = chain.proceed(chain.request());
        } catch (Exception e) {
            // No response exists on failure, so null is posted with the exception, which is then
            // rethrown unchanged to the caller.
            NetworkMonitor.getInstance().postOkHttp2CompleteEvent(chain, currentResponse, requestId, e);
            throw e;
        }
        NetworkMonitor.getInstance().postOkHttp2CompleteEvent(chain, currentResponse, requestId, null);
        return currentResponse;
    }
}
