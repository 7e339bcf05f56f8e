/*
 * Tags each OkHttp 3 call with a random UUID and reports it to the NetworkMonitor singleton twice:
 * before the chain proceeds, and afterwards with either the response or the thrown exception.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

public class JalvibexOkHttp3Interceptor implements Interceptor {
    private static final String logTag = JalvibexOkHttp3Interceptor.class.getSimpleName();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The same id pairs the before and complete events of one call.
        String requestId = UUID.randomUUID().toString();

        NetworkMonitor.getInstance().postOkHttp3BeforeEvent(chain, requestId);

        Response currentResponse = null;

        try {
            currentResponse = chain.proceed(chain.request());
        } catch (Exception e) {
            NetworkMonitor.getInstance().postOkHttp3CompleteEvent(chain, currentResponse, requestId, e);
            throw e;
        }
        NetworkMonitor.getInstance().postOkHttp3CompleteEvent(chain, currentResponse, requestId, null);
        return currentResponse;
    }

}
