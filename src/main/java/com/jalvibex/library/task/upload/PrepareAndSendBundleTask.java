/*
 * Turns recorded generations into report bundles and sends them, one generation at a time, as a
 * state machine over GenerationInfo.BundleState. A FormBundle generation waits for video
 * publishing, merges its video fragments, writes the manifest, event JSON files and attachments,
 * zips them, saves the create-issue request and moves to CreateIssue. Sending then checks the
 * network, gets a session by waiting on the shared CreateSessionTask, posts the issue, uploads the
 * zip to the returned endpoint and moves to Cleanup, where the generation's files are removed.
 * Each state change is passed to the listener through onSendBundleReady. A failure is passed to
 * onSendBundleFailed and the loop continues with the next generation.
 */
package com.jalvibex.library.task.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.attachment.AttachmentPreparer;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleCallback;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;
import com.jalvibex.library.util.ZipUtils;
import com.jalvibex.library.video.VideoMerger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String TAG = PrepareAndSendBundleTask.class.getSimpleName();

    /**
     * Processed in list order; the task changes each entry's BundleState and CreateIssueResponse
     * in place.
     */
    private final List<GenerationInfo> generations;
    private final String appToken;
    /**
     * Volatile because setListener runs on the caller's thread while doInBackground reads it in
     * the background; it may be null, and every callback site checks for that.
     */
    private volatile SendBundleCallback listener;
    /**
     * A single merger that serves every generation this task handles.
     */
    private final VideoMerger videoMerger = new VideoMerger();
    /**
     * Optional; when null, writeBundleFiles adds no custom attachments to the zip or the manifest.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;

    public PrepareAndSendBundleTask(String appToken, List<GenerationInfo> generations) {
        this.appToken = appToken;
        this.generations = generations;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public void setListener(SendBundleCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        // Holds the last failure. A later failure overwrites an earlier one and a later success
        // does not clear it, so the task returns an error if any generation threw.
        AsyncTaskResult<Boolean> result = null;
        // Fetched by the first generation that needs sending and reused by later ones. If that
        // attempt yields no usable session, the next generation tries again.
        CreateSessionResponse createSessionResponse = null;

        for (GenerationInfo g : this.generations) {
            // Generations in SaveData are left untouched by this task.
            if (g.BundleState == GenerationInfo.State.SaveData) {
                continue;
            }

            SendBundleInfo sendBundleInfo = null;
            try {
                ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();

                CreateIssueRequest createIssueRequest = null;
                // Only FormBundle generations build their bundle here. Generations already in
                // CreateIssue or UploadBundle go straight to sending, with the request reloaded
                // from storage further down.
                if (g.BundleState == GenerationInfo.State.FormBundle) {
                    //  wait for the video to be published before forming the bundle
                    ScheduledFuture<?> videoPublishingFuture = resourceStore.getVideoFuture();
                    if (videoPublishingFuture != null) {
                        // Blocks until publishing finishes; an exception from the future reaches
                        // the catch below and fails only this generation.
                        videoPublishingFuture.get();
                    }

                    // Kept in a variable outside the try so handleFailure can pass it to the
                    // listener if a later step throws.
                    sendBundleInfo = resourceStore.loadBundleInfo(g.Generation, g.StorageType);

                    // For NDK crashes the most recent fragment's end time is filled in before
                    // merging; restoreLastFragmentDuration changes nothing if a duration is
                    // already set.
                    if (sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash) {
                        restoreLastFragmentDuration(sendBundleInfo);
                    }

                    VideoMerger.MergeResult mergeResult = mergeVideo(sendBundleInfo, g);
                    // A null result means mergeVideo dropped the report. The generation moves to
                    // Cleanup without building an issue request.
                    if (mergeResult == null) {
                        g.BundleState = GenerationInfo.State.Cleanup;
                        if(listener != null) {
                            listener.onSendBundleReady(g);
                        }
                    } else {
                        JalvibexLogger.logInfoEvent(TAG, MessageFormat.format("MovieInfo with start timestamp {0}; end timestamp {1}",
                                mergeResult.startTimestamp, mergeResult.endTimestamp), true);

                        // Built from the merge result, which this branch has checked for null.
                        createIssueRequest = buildCreateIssueRequest(mergeResult, sendBundleInfo);
                        writeBundleFiles(sendBundleInfo, mergeResult, g.Generation, g.StorageType, createIssueRequest);

                        // The request is saved once writeBundleFiles has set its last field, so
                        // that a later run that starts at CreateIssue can reload it at the
                        // loadCreateIssueRequest call below.
                        resourceStore.saveCreateIssueRequest(g.Generation, g.StorageType, createIssueRequest);

                        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
                        // Fragments are deleted only after the zip and the request have been
                        // written. If writeBundleFiles throws, they stay in place and the
                        // generation stays in FormBundle.
                        resourceStore.removeAllFragmentsForGeneration(g.Generation, videoSettings.getFormat());

                        g.BundleState = GenerationInfo.State.CreateIssue;
                        if (listener != null) {
                            listener.onSendBundleReady(g);
                        }
                    }
                }

                // Covers generations that have just reached CreateIssue as well as those that
                // began this run in a sending state.
                if (!GenerationInfo.State.isSendingFinished(g.BundleState)) {
                    SessionManager sessionManager = SessionManager.getInstance();

                    //  check network connection
                    DeviceInfoProvider deviceInfoProvider = sessionManager.getDeviceInfo();
                    DeviceInfoProvider.NetworkType communicationType =
                            deviceInfoProvider.getNetworkType(sessionManager.getApplication());
                    // An offline generation is reported with NetworkUnavailable and skipped with
                    // its state unchanged.
                    if (communicationType == DeviceInfoProvider.NetworkType.NotReachable) {
                        if(listener != null) {
                            listener.onSendBundleFailed(g, null,
                                    new JalvibexException("Network is unavailable").
                                            setErrorType(JalvibexException.ErrorType.NetworkUnavailable));
                        }
                        continue;
                    }

                    //  check session
                    if (createSessionResponse == null || createSessionResponse.result == null) {
                        CreateSessionTask createSessionTask = SendBundleManager.getInstance().getCreateSessionTask();

                        // Blocks until the shared CreateSessionTask finishes. Its returned result
                        // is ignored and the outcome is read from the session store instead.
                        createSessionTask.get();

                        createSessionResponse = sessionManager.getSessionStore().getSession();

                        if (createSessionResponse == null || createSessionResponse.result == null) {
                            if (listener != null) {
                                listener.onSendBundleFailed(g, null,
                                        new JalvibexException("Failed to initialize session.").
                                                setErrorType(JalvibexException.ErrorType.SessionNotInitialized));
                            }

                            continue;
                        }

                        // An invalid session ends the whole run at once with false, leaving this
                        // generation and all later ones unsent and unreported.
                        if (createSessionResponse.result.isInvalid) {
                            return new AsyncTaskResult<>(false);
                        }
                    }

                    // A generation that began this run in CreateIssue or UploadBundle has no
                    // request in memory, so it is read back from storage.
                    if (createIssueRequest == null) {
                        createIssueRequest = resourceStore.loadCreateIssueRequest(g.Generation, g.StorageType);
                    }

                    // The current session's access token is written into the request just before
                    // sending, so a request reloaded from storage goes out with this run's token.
                    setCredentials(createIssueRequest, createSessionResponse.result.access_token, appToken);
                    //  method performs several requests to Jalvibex server and there are might be JalvibexException thrown
                    //  we should catch them here if we've not already catch it and notify listeners
                    createIssue(createIssueRequest, g);
                }

                if (g.BundleState == GenerationInfo.State.Cleanup) {
                    boolean isGenerationRemoved = resourceStore.removeGeneration(g.Generation);
                    // Complete is set and reported only when the removal succeeded and a listener
                    // is present; otherwise the generation stays in Cleanup.
                    if (isGenerationRemoved && listener != null) {
                        g.BundleState = GenerationInfo.State.Complete;
                        if (listener != null) {
                            listener.onSendBundleReady(g);
                        }
                    }
                }
            } catch (Throwable e) {
                result = handleFailure(e, g, sendBundleInfo);
            }
        }

        return result == null ? new AsyncTaskResult<>(true) : result;
    }

    /**
     * Sets the end of the most recent fragment from the last system-trace timestamp recorded for
     * that fragment. It returns early when there are no fragments, when the path has no
     * VideoInfoItem, or when DurationMs is already set.
     */
    private static void restoreLastFragmentDuration(SendBundleInfo sendBundleInfo) throws IOException {
        ArrayList<String> fragments = sendBundleInfo.VideoInfo.getKeys();
        if (fragments.size() == 0) {
            return;
        }

        String lastFragmentPath = latestFragment(fragments);
        VideoInfoItem videoInfoItem = sendBundleInfo.VideoInfo.get(lastFragmentPath);
        if (videoInfoItem == null) {
            JalvibexLogger.logWarning(TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: " + lastFragmentPath);
            return;
        }

        if (videoInfoItem.DurationMs != null) {
            JalvibexLogger.logInfoEvent(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        EventRecorder eventRecorder = SessionManager.getInstance().getEventRecorder();
        long endTimestamp = eventRecorder.getSystemTraceLastTimestamp(Collections.singletonList(lastFragmentPath));

        // An end before the start, for example an end of 4,200 against a start of 5,000, is only
        // logged, and the fragment is left without an end.
        if (endTimestamp < videoInfoItem.TimestampMs) {
            JalvibexLogger.logWarning(TAG, MessageFormat.format(
                    "Restored end timestamp {0} that is smaller than start timestamp {1}",
                    endTimestamp,
                    videoInfoItem.TimestampMs));
        } else {
            videoInfoItem.setEndTimestamp(endTimestamp);
        }
    }

    /**
     * Picks the fragment with the largest ResourceStore.getFragmentTimestamp value. Because the
     * comparison is strict, a tie keeps the earlier fragment in list order. Needs a non-empty
     * list, which the caller checks first.
     */
    private static String latestFragment(List<String> fragments) {
        String latestFragment = fragments.get(0);
        for (int i = 1; i < fragments.size(); i++) {
            String currentFragment = fragments.get(i);
            if (ResourceStore.getFragmentTimestamp(currentFragment)
                    > ResourceStore.getFragmentTimestamp(latestFragment)) {

                latestFragment = currentFragment;
            }
        }
        return latestFragment;
    }

    /**
     * Returns null when the report is dropped, otherwise the merge result. If mergeFragments
     * throws, the method falls back to formRecording on the same fragments and duration limit.
     */
    private VideoMerger.MergeResult mergeVideo(SendBundleInfo sendBundleInfo, GenerationInfo g) {
        sendBundleInfo.updateNoVideoReason();
        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
        // The bitrate setting holds the maximum recording time in seconds; it is turned into
        // milliseconds, so 60 becomes 60,000.
        long maxDurationMs = videoSettings.getBitrate() * 1000L;
        ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();
        String resultPath = resourceStore.getFinalVideoPath(g.Generation, g.StorageType);
        String[] fragments = resourceStore.getLatestFilePaths(g.Generation, videoSettings.getFormat());

        // Crash and Error reports skip the drop check. Any other type is dropped when
        // hasVideoBeforeCritical returns true for its fragments.
        boolean hasSavedCriticalEvent =
                sendBundleInfo.Type == Report.Type.Crash || sendBundleInfo.Type == Report.Type.Error;
        if (!hasSavedCriticalEvent && (VideoMerger.hasVideoBeforeCritical(fragments, sendBundleInfo.VideoInfo))) {
            Log.w(Jalvibex.tag, "Drop report because the level of disk memory is critical.");
            JalvibexLogger.logWarning(TAG, "Drop report because the level of disk memory is critical.");
            return null;
        }
        try {
            boolean isNdk = sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash;
            return videoMerger.mergeFragments(fragments, resultPath, maxDurationMs, sendBundleInfo.VideoInfo, isNdk);
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to perform VideoMerger.mergeFragments() method", e);
            // An exception thrown by the fallback propagates to the catch in doInBackground.
            return videoMerger.formRecording(fragments, maxDurationMs, sendBundleInfo.VideoInfo);
        }
    }

    /**
     * Passes the listener whatever bundle info was loaded, which is null if the failure came
     * before loadBundleInfo, and wraps the error as the task's result.
     */
    private AsyncTaskResult<Boolean> handleFailure(Throwable e, GenerationInfo g,
                                                   SendBundleInfo sendBundleInfo) {
        if (listener != null) {
            listener.onSendBundleFailed(g, sendBundleInfo, e);
        }

        return new AsyncTaskResult<>(e);
    }

    /**
     * Runs the two sending steps in order, each guarded by the current state so a generation can
     * enter at either one. CreateIssue posts the request and keeps the response; UploadBundle
     * sends the zip to the endpoint in that response. A successful step advances the state and
     * notifies the listener before the next step is checked.
     */
    private void createIssue(CreateIssueRequest request, GenerationInfo g)
            throws IOException, JalvibexException {
        SendBundleManager sendBundleManager = SendBundleManager.getInstance();
        JalvibexService service = sendBundleManager.getRetrofit().create(JalvibexService.class);
        ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();
        File bundleFile = new File(resourceStore.getBundleZipPath(g.Generation, g.StorageType));

        if (g.BundleState == GenerationInfo.State.CreateIssue) {
            // The zip's size in bytes at send time; File.length gives 0 if the file does not
            // exist.
            request.bundle_size = bundleFile.length();

            Response<CreateIssueResponse> response = service.createIssueStep1(request).execute();
            // Besides a 2xx status, ok must be true and the error object absent; anything else
            // goes to handleCreateIssueError.
            if (response.isSuccessful() && response.body().ok && response.body().error == null) {
                // Kept on the generation because the upload step reads the endpoint from it.
                g.CreateIssueResponse = response.body();

                // With an empty endpoint the state stays CreateIssue and nothing is reported, so
                // the upload step below is skipped.
                if (StringUtils.isNullOrEmpty(g.CreateIssueResponse.result.endpoint)) {
                    JalvibexLogger.logWarning(TAG, "Endpoint is null or empty in response " + g.CreateIssueResponse);
                    return;
                }

                JalvibexLogger.logInfoEvent(TAG, "Endpoint for generation " + g.Generation + " is " +
                        g.CreateIssueResponse.result.endpoint, true);
                g.BundleState = GenerationInfo.State.UploadBundle;
                if (listener != null) {
                    listener.onSendBundleReady(g);
                }
            } else {
                handleCreateIssueError(g, request, response);
                return;
            }
        }

        if (g.BundleState == GenerationInfo.State.UploadBundle) {
            LoadStatus status;
            IOException exception = null;
            // A separate client from the Retrofit one, with 60-second connect, read and write
            // timeouts, allowing modern TLS or cleartext connections.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();
            try {
                AmazonService amazonService = new AmazonService();
                // A non-successful HTTP response counts as Failed, the same as an IOException.
                status = amazonService.uploadBundle(okHttpClient, g.CreateIssueResponse.result.endpoint, bundleFile, "")
                        .isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
            } catch (IOException e) {
                status = LoadStatus.Failed;
                exception = e;
            }

            if (status == LoadStatus.Failed) {
                // Without NotifyServerOnBundleUploadError, the listener receives the failure and
                // the state stays UploadBundle; the exception is null when the upload failed by
                // HTTP status. With the flag set, the failure is only logged and the generation
                // still moves to Cleanup.
                if (!g.NotifyServerOnBundleUploadError) {
                    if (listener != null) {
                        listener.onSendBundleFailed(g, null, exception);
                    }
                    return;
                } else {
                    JalvibexLogger.logError(TAG, "Loading to Amazon failed", exception);
                }
            }

            JalvibexLogger.logInfoEvent(TAG, MessageFormat.format("Loaded bundleFile ( {0} B) for generation {1} to {2}",
                    bundleFile.length(), g.Generation, g.CreateIssueResponse.result.endpoint), true);

            // Cleans unused files for the whole storage type, not only for this generation.
            SessionManager.getInstance().getMediaStore().cleanupUnusedFiles(g.StorageType);
            g.BundleState = GenerationInfo.State.Cleanup;
            if (listener != null) {
                listener.onSendBundleReady(g);
            }
        }
    }

    /**
     * Maps server error codes to outcomes. Codes 12003 and 12004 drop the issue and move to
     * Cleanup, and 12004 also passes the request's signatures to the crash handler. Code 14002
     * clears the stored session and reports SessionNotInitialized, leaving the state at
     * CreateIssue. Code 99099 calls registerSession and moves to Cleanup. Any other code throws.
     */
    private void handleCreateIssueError(GenerationInfo g, CreateIssueRequest request,
                                        Response<CreateIssueResponse> response) throws JalvibexException {
        boolean processed = false;

        // A non-success status leaves no parsed body; the raw error body is reported.
        if (response.body() == null) {
            throw new JalvibexException(buildErrorMessage(response, null));
        }

        if (response.body().error != null && response.body().error.code == 12003) {
            processed = true;
            JalvibexLogger.logInfoEvent(TAG, "Server asked not upload and drop the issue", true);
        } else if (response.body().error != null && response.body().error.code == 12004) {
            processed = true;
            //  server asked us not upload and drop the crash
            JalvibexLogger.logInfoEvent(TAG, "Server asked not upload and drop the crash", true);

            SessionManager.getInstance().getCrashHandler().addSignatures(request.signatures);
        } else if (response.body().error != null && response.body().error.code == 14002) {
            //  session not found - reset the creds and notify the listener
            SessionManager.getInstance().getSessionStore().setSession(null);

            // The cleared store makes the next CreateSessionTask send an empty access token. Later
            // generations in this run still use the session held in doInBackground's local
            // variable.
            if (listener != null) {
                listener.onSendBundleFailed(g, null,
                        new JalvibexException("Session not found.").
                                setErrorType(JalvibexException.ErrorType.SessionNotInitialized));
            }
        } else if (response.body().error != null && response.body().error.code == 99099) {
            processed = true;
            JalvibexLogger.logInfo(TAG, "Server asked to kill SDK");

            SessionManager.getInstance().registerSession();
        } else {
            throw new JalvibexException(buildErrorMessage(response, response.body().error));
        }

        if (processed) {
            //  nothing more to upload, so move g to cleanup
            g.CreateIssueResponse = response.body();
            g.BundleState = GenerationInfo.State.Cleanup;
            if (listener != null) {
                listener.onSendBundleReady(g);
            }
        }
    }

    /**
     * Joins the error object's text, if any, with the raw error body, if it can be read. A failed
     * read is ignored, so a message is always returned. With no error object and a readable body,
     * the result looks like "PrepareAndSendBundleTask failed with error: [error body: ...]".
     */
    private String buildErrorMessage(Response<?> response, com.jalvibex.library.serverapi.data.Error error) {
        StringBuilder errorMessageBuilder = new StringBuilder();

        if (error != null) {
            errorMessageBuilder.append(error)
                    .append(StringUtils.getLineSeparator());
        }

        try {
            if (response.errorBody() != null) {
                errorMessageBuilder.append("error body: ")
                        .append(response.errorBody().string());
            }
        } catch (IOException ignore) {
        }

        return "PrepareAndSendBundleTask failed with error: [" + errorMessageBuilder.toString() + "]";
    }


    /**
     * Overwrites both tokens. The app token is the same one buildCreateIssueRequest already set.
     */
    private void setCredentials(CreateIssueRequest request, String accessToken, String appToken) {
        request.access_token = accessToken;
        request.app_token = appToken;
    }

    /**
     * Starts from toCreateIssueRequest and sets created_on to the merged video's end in UTC. For a
     * Crash report whose merge produced an end of 0, the crash timestamp is used instead, so
     * created_on formats that crash time.
     */
    private CreateIssueRequest buildCreateIssueRequest(VideoMerger.MergeResult mergeResult, SendBundleInfo sendBundleInfo) {
        CreateIssueRequest request = sendBundleInfo.toCreateIssueRequest();
        request.app_token = appToken;

        long endTimestamp;
        if (mergeResult.endTimestamp == 0
                && sendBundleInfo.Type == Report.Type.Crash) {
            endTimestamp = sendBundleInfo.CrashInfo.timestamp;
        } else {
            endTimestamp = mergeResult.endTimestamp;
        }

        request.created_on = TimeUtils.formatUtc(endTimestamp);
        request.environment = sendBundleInfo.Environment;

        return request;
    }

    /**
     * Writes the bundle files into the generation's storage and zips them to getBundleZipPath. The
     * files are the manifest, seven event and log JSON files built from the merge result's
     * fragment paths and start timestamp, and the internal log, plus prepared attachments and,
     * when present, the merged video, crash JSON and screenshot. It also sets has_jalvibex_error
     * on the request.
     */
    private void writeBundleFiles(SendBundleInfo sendBundleInfo, VideoMerger.MergeResult mergeResult, int generation, StorageType storageType, CreateIssueRequest createIssueRequest) throws IOException {
        ResourceStore resourceStore = SessionManager.getInstance().getMediaStore();
        EventRecorder eventRecorder = SessionManager.getInstance().getEventRecorder();

        List<ZipUtils.ArchiveEntryPath> filesToZip = new ArrayList<>();

        ArrayList<AttachmentPreparer.PreparedAttachment> preparedAttachments = null;
        // Attachments are prepared under the generation's attachments path and come first in the
        // zip list; the same list goes to buildManifest so it can add one stream per attachment.
        if (attachmentsProvider != null) {
            Report report = new Report(sendBundleInfo.Type, sendBundleInfo.Severity);
            String attachmentsPath = resourceStore.getAttachmentsPath(generation, storageType);
            preparedAttachments =
                    AttachmentPreparer.prepare(attachmentsProvider.getAttachments(report), attachmentsPath, "attachments");

            for (AttachmentPreparer.PreparedAttachment preparedAttachment : preparedAttachments) {
                filesToZip.add(preparedAttachment.fileInfo);
            }
        }

        boolean hasScreenshot = resourceStore.hasScreenshot(generation, storageType);

        // hasScreenshot is read once and used for both the manifest stream and the zip entry, so
        // the two agree.
        JSONObject jsonObject = buildManifest(sendBundleInfo, mergeResult, preparedAttachments, hasScreenshot).toJsonObject();
        String manifestText = JsonUtils.toJsonString(jsonObject);
        File manifestFile = new File(resourceStore.getManifestPath(generation, storageType));
        // Written with the platform default charset; append is false, so an earlier manifest is
        // overwritten.
        FileUtils.write(manifestFile, manifestText, Charset.defaultCharset(), false);

        String touchesPath = resourceStore.getTouchesJsonPath(generation, storageType);
        eventRecorder.writeTouchEvents(mergeResult.fragmentPaths, mergeResult.startTimestamp, touchesPath);

        String systemTracesPath = resourceStore.getSystemTracesJsonPath(generation, storageType);
        eventRecorder.writeSystemTraces(mergeResult.fragmentPaths, mergeResult.startTimestamp, systemTracesPath);

        String userTracesPath = resourceStore.getUserTracesJsonPath(generation, storageType);
        eventRecorder.writeUserTraces(mergeResult.fragmentPaths, mergeResult.startTimestamp, userTracesPath);

        String systemEventsPath = resourceStore.getSystemEventsJsonPath(generation, storageType);
        eventRecorder.writeSystemGeneralEvents(mergeResult.fragmentPaths, mergeResult.startTimestamp, systemEventsPath);

        String userEventsPath = resourceStore.getUserEventsJsonPath(generation, storageType);
        eventRecorder.writeUserGeneralEvents(mergeResult.fragmentPaths, mergeResult.startTimestamp, userEventsPath);

        String logsPath = resourceStore.getLogsJsonPath(generation, storageType);
        eventRecorder.writeLogs(mergeResult.fragmentPaths, mergeResult.startTimestamp, logsPath);

        String networkEventsPath = resourceStore.getNetworkEventsJsonPath(generation, storageType);
        eventRecorder.writeNetworkEvents(mergeResult.fragmentPaths, mergeResult.startTimestamp, networkEventsPath);

        // Kept as a string so the same text can be scanned by isErrorReport and then written to
        // disk.
        String internalLogJson = eventRecorder.getInternalLogJson(mergeResult.fragmentPaths, mergeResult.startTimestamp);
        // The flag is set before the request is saved to disk, so a request reloaded on a later
        // run keeps it.
        createIssueRequest.has_jalvibex_error = isErrorReport(internalLogJson);

        String internalLogsPath = resourceStore.getInternalLogsJsonPath(generation, storageType);
        FileUtils.write(new File(internalLogsPath), internalLogJson, Charset.defaultCharset(), false);

        filesToZip.addAll(CollectionUtils.toList(new ZipUtils.ArchiveEntryPath[]{
                        new ZipUtils.ArchiveEntryPath(resourceStore.getManifestPath(generation, storageType)),
                        new ZipUtils.ArchiveEntryPath(touchesPath),
                        new ZipUtils.ArchiveEntryPath(systemTracesPath),
                        new ZipUtils.ArchiveEntryPath(userTracesPath),
                        new ZipUtils.ArchiveEntryPath(systemEventsPath),
                        new ZipUtils.ArchiveEntryPath(userEventsPath),
                        new ZipUtils.ArchiveEntryPath(logsPath),
                        new ZipUtils.ArchiveEntryPath(resourceStore.getInternalLogsJsonPath(generation, storageType)),
                        new ZipUtils.ArchiveEntryPath(networkEventsPath)
                })
        );

        // The video is zipped only when the merge produced one, matching the Video stream that
        // buildManifest adds under the same condition.
        if (mergeResult.hasVideo) {
            filesToZip.add(new ZipUtils.ArchiveEntryPath(resourceStore.getFinalVideoPath(generation, storageType)));
        }

        // Crash JSON is written and zipped for non-Bug reports that carry CrashInfo; a non-Bug
        // report without it only logs a warning.
        if (sendBundleInfo.Type != Report.Type.Bug) {
            if (sendBundleInfo.CrashInfo != null) {
                String crashJsonString = JsonUtils.toJsonString(sendBundleInfo.CrashInfo.toJsonObject());
                FileUtils.write(new File(resourceStore.getCrashJsonPath(generation, storageType)), crashJsonString, Charset.defaultCharset(), false);
                filesToZip.add(new ZipUtils.ArchiveEntryPath(resourceStore.getCrashJsonPath(generation, storageType)));
            } else {
                JalvibexLogger.logWarning(TAG, MessageFormat.format("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.Type));
            }
        }

        if (hasScreenshot) {
            //  Add screenshot to bundle
            filesToZip.add(new ZipUtils.ArchiveEntryPath(resourceStore.getTypedScreenshotPath(generation, storageType)));
        }

        String destZipFileName = resourceStore.getBundleZipPath(generation, storageType);
        ZipUtils.ArchiveEntryPath[] zipEntries = filesToZip.toArray(new ZipUtils.ArchiveEntryPath[filesToZip.size()]);
        ZipUtils.zipFiles(zipEntries, destZipFileName);
    }

    /**
     * True when the internal log text contains "exception" or "error" in any letter case; for
     * example, "IOException" matches. A null log gives false.
     */
    private static boolean isErrorReport(String internalLogJson) {
        if (internalLogJson == null) {
            return false;
        }
        String lowerCase = internalLogJson.toLowerCase(Locale.ENGLISH);
        return lowerCase.contains("exception") || lowerCase.contains("error");
    }

    /**
     * Builds a version-1 manifest with either a video stream or a no-video reason, then an
     * optional screenshot and the custom attachments. Eight fixed streams follow in a set order,
     * then a Crash stream for every type except Bug, and finally the merge result's timestamps.
     */
    private Manifest buildManifest(SendBundleInfo sendBundleInfo, VideoMerger.MergeResult mergeResult, ArrayList<AttachmentPreparer.PreparedAttachment> preparedAttachments, boolean hasScreenshot) {
        Manifest manifest = new Manifest();
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<>();

        try {
            // A serialization failure is logged and attrs is left unset; the rest of the manifest
            // is still built.
            manifest.attrs = JsonUtils.toJsonObject(sendBundleInfo.UserAttributes);
        } catch (JSONException e) {
            JalvibexLogger.logError(TAG, "Failed to serialize user attributes", e);
        }

        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
        // The manifest carries either a Video stream or a no_video_reason, never both.
        if (mergeResult.hasVideo) {
            Stream video = new Stream();
            video.name = "Video";
            video.type = Stream.Type.Video.toString();
            video.video_attrs = videoSettings.toVideoAttrs();
            video.filename = ResourceStore.getFinalVideoName(SessionManager.getInstance().getVideoSettings().getFormat());
            manifest.files.add(video);
        } else {
            manifest.no_video_reason = sendBundleInfo.NoVideoReason.toString();
            JalvibexLogger.logInfo(TAG, "no_video_reason: " + manifest.no_video_reason);
        }

        if (hasScreenshot) {
            Stream screenshot = new Stream();
            screenshot.name = "Screenshot";
            screenshot.type = Stream.Type.Screenshot.toString();
            screenshot.filename = ResourceStore.getScreenshotName();
            screenshot.attrs = sendBundleInfo.ScreenshotAttrs;
            manifest.files.add(screenshot);
        }

        if (!CollectionUtils.isEmpty(preparedAttachments)) {
            for (int i = 0; i < preparedAttachments.size(); i++) {
                AttachmentPreparer.PreparedAttachment preparedAttachment = preparedAttachments.get(i);
                Stream attachment = new Stream();
                attachment.name = preparedAttachment.attachment.getName();
                attachment.type = Stream.Type.CustomAttachment.toString();
                // The first attachment's fallback name is attachment_0; it is used only if
                // getFileName falls back to it.
                String defaultAttachmentName = MessageFormat.format("attachment_{0}", i);
                String attachmentFileName = preparedAttachment.attachment.getFileName(defaultAttachmentName);
                // The file name is joined with FilenameUtils.concat to the archive path of the
                // prepared attachment.
                attachment.filename = FilenameUtils.concat(preparedAttachment.fileInfo.pathInArchive, attachmentFileName);
                manifest.files.add(attachment);
            }
        }

        Stream touches = new Stream();
        touches.name = "Touches";
        touches.type = Stream.Type.Touch.toString();
        touches.filename = ResourceStore.getTouchesJsonName();

        Stream systemTraces = new Stream();
        systemTraces.name = "System Traces";
        systemTraces.type = Stream.Type.Traces.toString();
        systemTraces.filename = ResourceStore.getSystemTracesJsonName();

        Stream userTraces = new Stream();
        userTraces.name = "User Traces";
        userTraces.type = Stream.Type.Traces.toString();
        userTraces.filename = ResourceStore.getUserTracesJsonName();

        Stream systemEvents = new Stream();
        systemEvents.name = "System Events";
        systemEvents.type = Stream.Type.Events.toString();
        systemEvents.filename = ResourceStore.getSystemEventsJsonName();

        Stream userEvents = new Stream();
        userEvents.name = "User Events";
        userEvents.type = Stream.Type.Events.toString();
        userEvents.filename = ResourceStore.getUserEventsJsonName();

        Stream logs = new Stream();
        logs.name = "Logs";
        logs.type = Stream.Type.Log.toString();
        logs.log_attrs = new LogAttrs().withFormat("logcat");
        logs.filename = ResourceStore.getLogsJsonName();

        Stream internalLog = new Stream();
        internalLog.name = "Internal Logs";
        internalLog.type = Stream.Type.InternalLog.toString();
        internalLog.filename = ResourceStore.getInternalLogsJsonName();

        Stream networkEvents = new Stream();
        networkEvents.name = "Network Events";
        networkEvents.type = Stream.Type.Network.toString();
        networkEvents.filename = ResourceStore.getNetworkEventsJsonName();

        manifest.files.add(touches);
        manifest.files.add(systemTraces);
        manifest.files.add(userTraces);
        manifest.files.add(systemEvents);
        manifest.files.add(userEvents);
        manifest.files.add(logs);
        manifest.files.add(internalLog);
        manifest.files.add(networkEvents);

        if (sendBundleInfo.Type != Report.Type.Bug) {
            Stream crashManifest = new Stream();
            crashManifest.name = "Crash";
            crashManifest.type = Stream.Type.Crash.toString();
            crashManifest.filename = ResourceStore.getCrashJsonName();
            manifest.files.add(crashManifest);
        }

        manifest.time = mergeResult.toTimeStamps();

        return manifest;
    }

}
