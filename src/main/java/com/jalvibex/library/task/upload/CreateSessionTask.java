/*
 * Requests a new session from the server on a background thread and stores the parsed response in
 * SessionManager's session store. The request carries the app token, the environment built from
 * the application, and the access token of the previously stored session, if there is one. A fully
 * successful response replaces the stored session. A failure is returned wrapped in an
 * AsyncTaskResult and logged on the main thread unless it is a network-unavailable error.
 * PrepareAndSendBundleTask blocks on this task with get() and then reads the session store rather
 * than the returned result.
 */
package com.jalvibex.library.task.upload;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.JalvibexLogger;

import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String TAG = CreateSessionTask.class.getSimpleName();

    /**
     * Sent with each create-session request; the constructor sets it and nothing else in the class
     * changes it.
     */
    private String appToken;

    public CreateSessionTask(String appToken) {
        this.appToken = appToken;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            CreateSessionResponse lastCreateSessionResponse = sessionManager.getSessionStore().getSession();
            // An empty token is sent when no session is stored or the stored one has no result,
            // for example before any session has been created.
            String accessToken = "";
            if (lastCreateSessionResponse != null && lastCreateSessionResponse.result != null) {
                accessToken = lastCreateSessionResponse.result.access_token;
            }

            CreateSessionRequest request = new CreateSessionRequest();
            request.app_token = appToken;
            request.access_token = accessToken;
            request.environment = sessionManager.buildEnvironment(sessionManager.getApplication());

            SendBundleManager manager = SendBundleManager.getInstance();
            JalvibexService service = manager.getRetrofit().create(JalvibexService.class);

            // A blocking call on the background thread; an I/O failure throws and comes back as
            // the task's error through the catch below.
            Response<CreateSessionResponse> response = service.createSession(request).execute();

            // A non-success status leaves no parsed body, so there is no error code to act on.
            if (response.body() == null) {
                return new AsyncTaskResult<>(new JalvibexException("CreateSessionTask failed with HTTP status " + response.code()));
            }

            // A parsed body still counts as failure when the status is not 2xx, when ok is false,
            // or when an error object is present.
            if (!response.isSuccessful() || !response.body().ok || response.body().error != null) {
                JalvibexException jalvibexException = new JalvibexException("CreateSessionTask failed with error: " + response.body().error);
                // Code 14019 tags the exception as InvalidAppToken and overwrites the stored
                // session with one built by withIsInvalid(true), so the previous access token is
                // no longer in the store.
                if (response.body().error != null && response.body().error.code == 14019) {
                    jalvibexException.setErrorType(JalvibexException.ErrorType.InvalidAppToken);

                    sessionManager.getSessionStore().setSession(new CreateSessionResponse().withIsInvalid(true));
                } else if (response.body().error != null && response.body().error.code == 99099) {
                    JalvibexLogger.logInfo(TAG, "Server asked to kill SDK");
                    // Error 99099 turns the SDK off for this app token; the task still returns the
                    // failure below.
                    SessionManager.getInstance().registerSession();
                }

                return new AsyncTaskResult<>(jalvibexException);
            }

            // Stored only on full success; the next run of this task reads its access token back
            // at the getSession call above.
            sessionManager.getSessionStore().setSession(response.body());
        } catch (Exception | OutOfMemoryError e) {
            return new AsyncTaskResult<>(e);
        }

        return new AsyncTaskResult<>(true);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);
        handleResult(result);
    }

    /**
     * Runs on the main thread through onPostExecute and does nothing for a successful result;
     * subclasses can override it.
     */
    protected void handleResult(AsyncTaskResult<Boolean> result) {
        // Errors that fromThrowable maps to NetworkUnavailable are skipped; every other error is
        // logged with its throwable.
        if (result.hasError() && JalvibexException.ErrorType.fromThrowable(result.getError()) != JalvibexException.ErrorType.NetworkUnavailable) {
            JalvibexLogger.logError(TAG, "CreateSessionTask failed", result.getError());
        }
    }
}
