/*
 * Declares the Retrofit endpoints that the client calls on the server. Session creation and the
 * first issue step send their tokens inside the request body. The four feedback calls put the app
 * token in the path and the access token in a query parameter. Every method adds the same fixed
 * X-Client-Type header, and each returns an unexecuted Call, so no request is sent until the
 * caller runs execute or enqueue on it.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JalvibexService {

    @Headers({
            "X-Client-Type: android"
    })
    @POST("v2/sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest sessionRequest);

    /**
     * Posts a CreateIssueRequest, whose reply carries the issue id, the recording id and an
     * endpoint string inside its result.
     */
    @Headers({
        "X-Client-Type: android"
    })
    @POST("v2/issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);

    /*********************************
     * Feedback API
     ********************************/
    @Headers({
            "X-Client-Type: android"
    })
    @POST("v2/apps/{app_token}/feedback/threads/current/messages")
    Call<AddMessageResponse> addFeedbackMessage(@Path("app_token") String appToken,
                                                @Query("access_token") String accessToken,
                                                @Body AddMessageRequest request);

    /**
     * Fetches messages using the caller's since value, capped at limit; the Java parameter details
     * is sent under the query name greeting.
     */
    @Headers({
            "X-Client-Type: android"
    })
    @GET("v2/apps/{app_token}/feedback/threads/current/messages")
    Call<GetMessagesResponse> getFeedbackMessages(@Path("app_token") String appToken,
                                                  @Query("access_token") String accessToken,
                                                  @Query("since") String since,
                                                  @Query("limit") int limit,
                                                  @Query("greeting") boolean details);

    /**
     * The since=now pair is fixed in the relative URL, and Retrofit appends the till, limit and
     * greeting parameters after it, so the caller supplies a till bound instead of a since value.
     */
    @Headers({
            "X-Client-Type: android"
    })
    @GET("v2/apps/{app_token}/feedback/threads/current/messages?since=now")
    Call<GetMessagesResponse> getFeedbackMessagesSinceNow(@Path("app_token") String appToken,
                                                          @Query("access_token") String accessToken,
                                                          @Query("till") String till,
                                                          @Query("limit") int limit,
                                                          @Query("greeting") boolean details);

    /**
     * Posts read statuses to the statuses sub-path; the reply is parsed as EmptyResponse, which
     * holds only an ok flag and an optional error.
     */
    @Headers({
            "X-Client-Type: android"
    })
    @POST("v2/apps/{app_token}/feedback/threads/current/messages/statuses")
    Call<EmptyResponse> markFeedbackMessageAsRead(@Path("app_token") String appToken,
                                                  @Query("access_token") String accessToken,
                                                  @Body MarkMessageAsReadRequest request);
}
