/*
 * Queues report bundles as numbered generations, stores their states through the session store,
 * and moves them through saving, bundle forming and upload with retries. The singleton's start
 * restores stored generations on an InitializeTask and creates a session. submitBundle then
 * records an entry and saves the bundle, after which processGenerations hands copies of queued
 * entries to a SendGenerationsTask on the serial AsyncTask executor. Results come back through
 * generationListener, which updates or removes the live entry and stores a snapshot, while
 * failures are counted and may push an entry to Cleanup. The generations list is shared across
 * threads and guarded by synchronizing on itself.
 */
package com.jalvibex.library.send;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.c.a.JalvibexJsonConverterFactory;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.upload.CreateSessionTask;
import com.jalvibex.library.task.upload.PrepareAndSendBundleTask;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.BackoffTimer;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class SendBundleManager
{
    private static final String TAG = SendBundleManager.class.getSimpleName();

    private static SendBundleManager INSTANCE = null;
    /**
     * Creates the instance lazily. The check outside the lock skips locking once the instance
     * exists, and the check inside the lock stops two racing first callers from each creating a
     * manager.
     */
    public static SendBundleManager getInstance()
    {
        if (INSTANCE == null)
        {
            synchronized (SendBundleManager.class)
            {
                if (INSTANCE == null)
                    INSTANCE = new SendBundleManager();
            }
        }

        return INSTANCE;
    }

    /**
     * Live queue of generations. Every read or change synchronizes on this list, and entries are
     * matched by their Generation number rather than by position, since a failure moves its entry
     * to the end.
     */
    private final ArrayList<GenerationInfo> generations = new ArrayList<>();
    /**
     * Reused buffer that holds a copy of the live list each time it is written to the session
     * store; it is refilled only while the generations lock is held.
     */
    private final ArrayList<GenerationInfo> generationsSnapshot = new ArrayList<>();
    /**
     * Error types seen during the current send round. processGenerations clears it and
     * onSendBundleFailed adds to it; a non-empty set after a round makes onSendComplete schedule a
     * backoff retry instead of an immediate new round.
     */
    private final Set<JalvibexException.ErrorType> reportedErrors = new HashSet<>();

    private Retrofit retrofit = null;
    private final Object retrofitLock = new Object();

    /**
     * Pending scheduled retryRunnable. Each new round cancels it, so an older retry does not start
     * an extra pass.
     */
    private Future        retryFuture;
    /**
     * Supplies growing delays for retry rounds. It is reset whenever a send has been requested,
     * and once it is exhausted no automatic retry is scheduled until a new request arrives.
     */
    private final BackoffTimer retryBackoff = new BackoffTimer(1000L, 10, 2.0f, true);

    /**
     * Set by new bundles, cleanup entries and network or foreground events. It makes the next
     * round reset the backoff, and it makes onSendComplete start another round even when errors
     * occurred.
     */
    private volatile boolean sendRequested;
    /**
     * Only the first start call takes effect; later calls return early, even with a different
     * token.
     */
    private          boolean initialized;
    private          boolean generationsRestored;
    private volatile String  appToken;
    /**
     * Set when session creation fails with InvalidAppToken, after which rounds send only Cleanup
     * entries. Nothing in this class sets it back to false.
     */
    private volatile boolean invalidAppToken;

    /**
     * Most recently started send task. processGenerations(true) will not start another while this
     * one is unfinished.
     */
    private PrepareAndSendBundleTask       sendTask;
    /**
     * awaitInitialization blocks on this task's get().
     */
    private InitializeTask                 initializeTask;
    /**
     * Passed to each send task as it starts, so a provider set later applies from the next round.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;

    private final Object                   sessionLock = new Object();
    private volatile CreateSessionTask     createSessionTask;

    private SendBundleManager()
    {

    }

    public boolean isInvalidAppToken()
    {
        return invalidAppToken;
    }

    public String getAppToken()
    {
        return appToken;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Returns the current session task. It first asks for a new one when there is none, or when
     * the last one finished without leaving a stored session. The old task can still be returned
     * when createSessionIfNeeded declines, for example because the session is registered or no app
     * id is stored.
     */
    public CreateSessionTask getCreateSessionTask()
    {
        synchronized (sessionLock)
        {
            if (createSessionTask == null || (createSessionTask.getStatus() == AsyncTask.Status.FINISHED && SessionManager.getInstance().getSessionStore().getSession() == null))
                createSessionIfNeeded();
            return createSessionTask;
        }
    }

    /**
     * Cancels any current session task without interrupting it, drops it and asks for a fresh one.
     * Both steps hold sessionLock, so a deferred start posted by createSessionIfNeeded sees either
     * the old task or the new one.
     */
    public void resetCreateSession()
    {
        synchronized (sessionLock)
        {
            if (createSessionTask != null)
            {
                createSessionTask.cancel(false);
                createSessionTask = null;
            }

            createSessionIfNeeded();
        }
    }

    /**
     * Builds the Retrofit client once, using double-checked locking on retrofitLock. The OkHttp
     * client pins certificates for hosts matching the wildcard pattern to the pin strings in the
     * library's resources. The base URL comes from the stored "endpoint" setting and falls back to
     * the built-in default.
     */
    public Retrofit getRetrofit()
    {
        if(retrofit == null)
        {
            synchronized (retrofitLock)
            {
                if(retrofit == null)
                {
                    String[] pins = SessionManager.getInstance().getApplication().getResources().getStringArray(R.array.jalvibex_pins);
                    CertificatePinner certificatePinner = new CertificatePinner.Builder().add("*.reports.example", pins).build();
                    OkHttpClient httpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).build();
                    String endpoint = SessionManager.getInstance().getString("endpoint", "https://api.reports.example");
                    retrofit = new Retrofit.Builder()
                            .baseUrl(endpoint)
                            .addConverterFactory(new JalvibexJsonConverterFactory())
                            .client(httpClient)
                            .build();
                }
            }
        }

        return retrofit;
    }

    /**
     * Starts the manager with the given app token. A stored session response is dropped when the stored
     * token differs, saved generations are restored in the background and a session is created.
     *
     * @param appToken application token.
     */
    public void start(String appToken)
    {
        if (initialized)
            return;

        this.appToken = appToken;

        // A stored session is cleared only when the stored token is non-empty and differs from the
        // new one; on a first run with no stored token the session is kept.
        String storedAppToken = SessionManager.getInstance().getSessionStore().getLastAppToken();
        if (!StringUtils.isNullOrEmpty(storedAppToken) && !ObjectUtils.equals(storedAppToken, this.appToken))
            SessionManager.getInstance().getSessionStore().setSession(null);

        SessionManager.getInstance().getSessionStore().setLastAppToken(this.appToken);

        // Restoring runs on the thread pool, and callers that need the restored list block in
        // awaitInitialization until it is done.
        initializeTask = new InitializeTask();
        initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Session creation starts alongside restoring, not after it.
        createSessionIfNeeded();
        initialized = true;
    }

    public void refreshSession()
    {
        createSessionIfNeeded();
    }

    /**
     * Scans the list linearly for the smallest Generation number; for numbers 5, 3 and 8 it
     * returns 3. An empty queue gives null rather than a default.
     */
    public Integer getMinGeneration()
    {
        synchronized (generations)
        {
            if (generations.size() == 0)
                return null;

            int minGeneration = generations.get(0).Generation;
            for(int i = 1; i < generations.size(); ++i)
            {
                if(generations.get(i).Generation < minGeneration)
                    minGeneration = generations.get(i).Generation;
            }

            return minGeneration;
        }
    }

    /**
     * Queues a generation that only needs its leftovers cleaned up. It waits for restoring first,
     * then starts a round right away with sendRequested set, which also resets the retry backoff.
     */
    public void addCleanupGeneration(int generation)
    {
        awaitInitialization();
        GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;
        synchronized (generations) {
            generations.add(generationInfo);
            sendRequested = true;
            // Called while holding the generations lock. processGenerations takes the same lock
            // again, which Java monitors allow.
            processGenerations(true);
        }
    }

    /**
     * Queues a generation tagged with the media store's storage type and saves its bundle data.
     * The list gets a copy, while saving changes the original object. saveBundleInfo later reports
     * the original through generationListener, which copies its state onto the list entry found by
     * number.
     */
    public void submitBundle(final SendBundleInfo bundleInfo, int generation)
    {
        awaitInitialization();
        final GenerationInfo generationInfo = new GenerationInfo(generation, SessionManager.getInstance().getMediaStore().getStorageType());
        synchronized (generations) {
            generations.add(new GenerationInfo(generationInfo));
        }

        // Crash and error reports are saved through retry with 100 and 10 as its arguments.
        // Other types are saved by an AsyncTask that retries after 1000 ms.
        if (bundleInfo.Type == Report.Type.Crash || bundleInfo.Type == Report.Type.Error) {
            BackgroundExecutor.retry(new BackgroundExecutor.ThrowingRunnable() {
                @Override
                public void run() throws Exception {
                    saveBundleInfo(bundleInfo, generationInfo);
                }
            }, 100, 10, TAG);
            // Error reports start a round at once through retryRunnable, which runs
            // processGenerations on the main thread. For crash reports no round is started here.
            if (bundleInfo.Type != Report.Type.Crash) {
                sendRequested = true;
                retryRunnable.run();
            }
        } else
            scheduleSaveGenerationInfo(bundleInfo, generationInfo, 0);
    }

    /**
     * Starts a SessionCreationTask unless a session is registered, a task is still pending or
     * running, or no app id is stored. On the main thread the task starts directly. On another
     * thread the start is handed to BackgroundExecutor.post outside sessionLock, and the posted
     * code checks the task again under the lock.
     */
    private void createSessionIfNeeded()
    {
        if (SessionManager.getInstance().isSessionRegistered())
            return;

        boolean shouldSend = false;
        synchronized (sessionLock)
        {
            if ((createSessionTask == null || createSessionTask.getStatus() == AsyncTask.Status.FINISHED) && SessionManager.getInstance().getSessionStore().getAppId() != null)
            {
                createSessionTask = new SessionCreationTask(appToken);
                if (BackgroundExecutor.isMainThread())
                    createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    shouldSend = true;
            }
        }

        if (shouldSend) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sessionLock)
                    {
                        // A reset may have replaced or dropped the task and posted its own
                        // start before this runs; only a task not yet started is started.
                        if (createSessionTask != null && createSessionTask.getStatus() == AsyncTask.Status.PENDING)
                            createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**
     * Blocks the caller until the InitializeTask's background work returns. Any exception from
     * get(), including a NullPointerException when start was never called and initializeTask is
     * null, falls back to restoring on the calling thread. get() returns before the task's
     * onPostExecute runs, so the SaveData reset and the first round may still be pending.
     */
    private void awaitInitialization()
    {
        try
        {
            initializeTask.get();
        }
        catch (Exception e)
        {
            restoreGenerations();
        }
    }

    /**
     * A null stored list leaves the queue unchanged. Stored entries are appended after any entries
     * already queued, with no check for repeated numbers.
     */
    private void restoreGenerations()
    {
        synchronized (generations) {
            // Both the initialize task and a failed wait come here; the stored list is added once.
            if (generationsRestored)
                return;
            generationsRestored = true;
            ArrayList<GenerationInfo> storedGenerations = SessionManager.getInstance().getSessionStore().getGenerationsToSend();
            if (storedGenerations != null)
                generations.addAll(storedGenerations);
        }
    }

    /**
     * A delay of 0 starts a SaveGenerationInfoTask on the background executor at once. A positive
     * delay schedules on the upload executor; when it is due, the code hops to the main thread and
     * calls back with delay 0. A failure to start the task there is only logged.
     */
    private void scheduleSaveGenerationInfo(final SendBundleInfo bundleInfo, final GenerationInfo generationInfo, int delay)
    {
        if(delay == 0)
            new SaveGenerationInfoTask(bundleInfo, generationInfo).executeOnExecutor(SessionManager.getInstance().getBackgroundExecutor());
        else
        {
            SessionManager.getInstance().getUploadExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    BackgroundExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                scheduleSaveGenerationInfo(bundleInfo, generationInfo, 0);
                            }
                            catch (Exception | OutOfMemoryError e)
                            {
                                JalvibexLogger.logError(TAG, "Failed to start SaveGenerationInfoTask.", e);
                            }
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns copies made by the GenerationInfo copy constructor, so a send task can change its
     * entries without touching the live list. A null state keeps every entry, and the order
     * follows the input list.
     */
    private ArrayList<GenerationInfo> filterGenerations(ArrayList<GenerationInfo> generations, GenerationInfo.State state)
    {
        ArrayList<GenerationInfo> filteredGenerations = new ArrayList<>(generations.size());
        for (GenerationInfo generationInfo : generations)
        {
            if (state == null || state == generationInfo.BundleState)
                filteredGenerations.add(new GenerationInfo(generationInfo));
        }
        return filteredGenerations;
    }

    /**
     * Starts one send round over the queue. With start true it does nothing while the previous
     * send task is unfinished. onSendComplete passes false because AsyncTask marks the finishing
     * task FINISHED only after its onPostExecute returns.
     */
    private void processGenerations(boolean start)
    {
        if (start && sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED)
            return;

        synchronized (generations) {
            // This will ensure that we don't create too many simultaneous generations
            enforceGenerationLimit();

            // if no sendable generations - return
            if (!hasSendableGenerations(generations))
                return;

            // if session is registered, move all generations into the cleanup step.
            boolean cleanup = invalidAppToken;
            if (SessionManager.getInstance().isSessionRegistered()) {
                for (GenerationInfo generation : generations)
                    generation.BundleState = GenerationInfo.State.Cleanup;
            }

            // If we are not cleanup, check the current state of device and report settings
            SessionManager sessionManager = SessionManager.getInstance();
            if (!cleanup) {
                // Cleanup mode is also chosen when the config asks for Wi-Fi only and the current
                // network type is anything other than Wifi, including NotReachable.
                boolean isNeedWifiForSend = sessionManager.getReportConfig().isWifiOnly();
                cleanup = isNeedWifiForSend && sessionManager.getDeviceInfo().getNetworkType(sessionManager.getApplication()) != DeviceInfoProvider.NetworkType.Wifi;
            }

            // Prepare to send
            ArrayList<GenerationInfo> filteredGenerations = filterGenerations(generations, cleanup ? GenerationInfo.State.Cleanup : null);
            // Outside cleanup mode every entry is copied, including ones still in SaveData; in
            // cleanup mode only Cleanup entries are copied. An empty result leaves sendTask null,
            // so the next processGenerations(true) can start at once.
            if (filteredGenerations.size() > 0)
                sendTask = new SendGenerationsTask(filteredGenerations);
            else
                sendTask = null;

            // Each round starts with an empty error set. The errors reported by this round's task
            // decide whether onSendComplete retries.
            reportedErrors.clear();
            // A new request restarts the backoff. Rounds started only by retries keep advancing
            // it.
            if(sendRequested)
            {
                retryBackoff.reset();
                sendRequested = false;
            }
            if(retryFuture != null)
                retryFuture.cancel(false);
        }

        // The task starts after the lock is released, and SERIAL_EXECUTOR runs it after any
        // earlier serial task.
        if (sendTask != null) {
            sendTask.setListener(generationListener);
            sendTask.setAttachmentsProvider(attachmentsProvider);
            sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Caps the entries in the running states FormBundle, CreateIssue and UploadBundle at half the
     * configured maximum, but never below 2. A maximum of 10 gives a cap of 5; a maximum of 3
     * gives max(2, 1) = 2.
     */
    private void enforceGenerationLimit() {
        int limit = Math.max(2, SessionManager.getInstance().getReportConfig().getMaxGenerations() / 2);
        int runningGenerations = 0;
        ArrayList<GenerationInfo> savedGenerationCopy = new ArrayList<>();
        for (GenerationInfo generationInfo : generations) {
            if (generationInfo.BundleState == GenerationInfo.State.FormBundle ||
                generationInfo.BundleState == GenerationInfo.State.CreateIssue ||
                generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
                runningGenerations++;
                savedGenerationCopy.add(generationInfo);
            }
        }

        int cleanupGenerations = runningGenerations - limit;
        if (cleanupGenerations > 0) {
            // The sorted copy holds the same running objects as the list, so changing states
            // through it changes the real generations without reordering the list.
            Collections.sort(savedGenerationCopy, GenerationInfo.GenerationComparator);
            // The first surplus running entries in comparator order are pushed to Cleanup. For
            // example, 7 running with a limit of 5 sends 2 to Cleanup.
            for (int i = 0; i < cleanupGenerations; ++i)
                savedGenerationCopy.get(i).BundleState = GenerationInfo.State.Cleanup;
        }
    }

    /**
     * Runs once restoring has succeeded. Any entry still in SaveData, meaning saveBundleInfo has
     * not marked it FormBundle, is sent to Cleanup instead of being resumed.
     */
    private void resetSaveDataGenerations()
    {
        synchronized (generations) {
            for(GenerationInfo generationInfo : generations) {
                if(generationInfo.BundleState == GenerationInfo.State.SaveData)
                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
            }
        }
    }

    /**
     * Returns true as soon as one entry is past SaveData. An empty list, or one holding only
     * SaveData entries, gives false, and processGenerations then returns early.
     */
    private boolean hasSendableGenerations(List<GenerationInfo> generations)
    {
        for (GenerationInfo generationInfo : generations)
        {
            if (generationInfo.BundleState != GenerationInfo.State.SaveData)
                return true;
        }
        return false;
    }

    /**
     * Linear search by Generation number that returns the first match, or null when the number is
     * absent.
     */
    private GenerationInfo findGeneration(List<GenerationInfo> generations, int generation)
    {
        for(int i = 0; i < generations.size(); ++i)
        {
            if(generations.get(i).Generation == generation)
                return generations.get(i);
        }

        return null;
    }

    /**
     * Counts a failure of the given generation and moves it to the cleanup step once its retry limit is reached.
     *
     * @param lockedGeneration copy of generation data that was sent
     * @param throwable cause of the failure
     * @return whether the generation may be retried
     */
    private boolean handleSendFailure(GenerationInfo lockedGeneration, SendBundleInfo bundleInfo, Throwable throwable)
    {
        boolean shouldRetry = true;
        synchronized (generations) {
            JalvibexLogger.logError(TAG, "Send bundle failed for generation " + lockedGeneration.Generation, throwable);
            // The live entry is looked up by number because lockedGeneration is the instance the
            // caller worked on: a send task's copy or the object kept by submitBundle.
            GenerationInfo generationInfo = findGeneration(generations, lockedGeneration.Generation);
            // Removing the entry here and adding it back below moves it to the end of the list.
            generations.remove(generationInfo);

            if (lockedGeneration.BundleState == GenerationInfo.State.FormBundle) {
                // if bundle formation failed with OOM - retry until the limit is reached
                if (ExceptionUtils.hasSpecificException(throwable, OutOfMemoryError.class)) {
                    // An out-of-memory failure while forming gets maxFormBundleRetries attempts,
                    // or five times as many when the report itself is an out-of-memory crash; a
                    // limit of 3 becomes 15.
                    int maxRetryCount = SessionManager.getInstance().getReportConfig().getMaxFormBundleRetries();
                    if (isOutOfMemoryCrash(bundleInfo, throwable))
                        maxRetryCount *= 5;

                    generationInfo.FormBundleErrorCount++;

                    // The higher of the two counts is used because the caller's instance and the
                    // live entry are counted separately. A copy at 2 and a live entry now at 3
                    // compare 3 against the limit.
                    if (Math.max(lockedGeneration.FormBundleErrorCount, generationInfo.FormBundleErrorCount) >= maxRetryCount) {
                        generationInfo.BundleState = GenerationInfo.State.Cleanup;
                        shouldRetry = false;
                    }
                }
                // otherwise - Cleanup step
                else {
                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
                    shouldRetry = false;
                }
            } else {
                generationInfo.SendErrorCount++;
                int maxRetryCount = SessionManager.getInstance().getReportConfig().getMaxSendRetries();
                int sendErrorCount = Math.max(lockedGeneration.SendErrorCount, generationInfo.SendErrorCount);

                // A failure while still in SaveData allows only a fifth of the send retries, by
                // integer division. A limit of 10 allows 2, and any limit below 5 gives 0, so the
                // first such failure already moves the entry to Cleanup.
                if (lockedGeneration.BundleState == GenerationInfo.State.SaveData) {
                    if (sendErrorCount >= maxRetryCount / 5) {
                        generationInfo.BundleState = GenerationInfo.State.Cleanup;
                        shouldRetry = false;
                    }
                }
                // Applies to every stage other than FormBundle, so it is checked after the
                // SaveData check as well.
                if (sendErrorCount >= maxRetryCount) {
                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
                    shouldRetry = false;
                }
            }

            generations.add(generationInfo);

            // Storing the whole list after each failure keeps the stored error counts and states
            // in step with memory for the next restore.
            generationsSnapshot.clear();
            generationsSnapshot.addAll(generations);
            // Saved under the lock, so no other thread refills the snapshot while it is written.
            SessionManager.getInstance().getSessionStore().setGenerationsToSend(generationsSnapshot);
        }
        return shouldRetry;
    }

    /**
     * Writes the bundle to the media store under this generation number, and only then marks the
     * object FormBundle, so an IOException from the store leaves its state unchanged. The listener
     * call then copies the new state onto the live entry and stores the list.
     */
    private void saveBundleInfo(SendBundleInfo bundleInfo, GenerationInfo generationInfo) throws IOException {
        SessionManager.getInstance().getMediaStore().saveBundleInfo(generationInfo.Generation, bundleInfo);
        generationInfo.BundleState = GenerationInfo.State.FormBundle;

        generationListener.onSendBundleReady(generationInfo);
    }

    /**
     * Returns true only when both the failure and the report's own crash exception contain an
     * OutOfMemoryError. A missing bundle or crash info, or a Bug report, gives false.
     */
    private static boolean isOutOfMemoryCrash(SendBundleInfo bundleInfo, Throwable throwable) {
        if (bundleInfo == null || bundleInfo.CrashInfo == null || bundleInfo.Type == Report.Type.Bug)
            return false;

        return  ExceptionUtils.hasSpecificException(throwable, OutOfMemoryError.class) &&
                ExceptionUtils.hasSpecificException(bundleInfo.CrashInfo.exception, OutOfMemoryError.class);
    }

    /**
     * Receives progress and failures from the saving and send tasks.
     */
    private final SendBundleCallback generationListener = new SendBundleCallback() {
        @Override
        public void onSendBundleReady(GenerationInfo generationInfo) {
            synchronized (generations) {
                JalvibexLogger.logInfoEvent(TAG, "Generation " + generationInfo.Generation + " changed to " + generationInfo.BundleState.toString(), true);

                GenerationInfo lockedGeneration = findGeneration(generations, generationInfo.Generation);
                // A Complete generation leaves the queue. Any other state is copied onto the live
                // entry found by number, together with the create-issue response.
                if (generationInfo.BundleState == GenerationInfo.State.Complete)
                    generations.remove(lockedGeneration);
                else {
                    lockedGeneration.BundleState = generationInfo.BundleState;
                    lockedGeneration.CreateIssueResponse = generationInfo.CreateIssueResponse;
                }

                // Each state change rewrites the stored list, so a restart resumes from the last
                // reported state.
                generationsSnapshot.clear();
                generationsSnapshot.addAll(generations);
                SessionManager.getInstance().getSessionStore().setGenerationsToSend(generationsSnapshot);
            }
        }

        // Every error type is recorded in reportedErrors before any early return, so even ignored
        // failures lead to a backoff retry unless a send was requested meanwhile.
        // Network-unavailable and dead-system errors leave the counters untouched. A
        // session-not-initialized error asks for a session on the main thread only the first time
        // it appears in a round. All other errors go through handleSendFailure.
        @Override
        public void onSendBundleFailed(GenerationInfo lockedGeneration, SendBundleInfo bundleInfo, Throwable throwable) {
            JalvibexException.ErrorType errorType = JalvibexException.ErrorType.fromThrowable(throwable);
            boolean wasReported = reportedErrors.contains(errorType);
            reportedErrors.add(errorType);
            if (errorType == JalvibexException.ErrorType.NetworkUnavailable || errorType == JalvibexException.ErrorType.DeadSystem)
                return;

            if (errorType == JalvibexException.ErrorType.SessionNotInitialized) {
                if (!wasReported) {
                    BackgroundExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                createSessionIfNeeded();
                            }
                            catch (Exception | OutOfMemoryError e)
                            {
                                JalvibexLogger.logError(TAG, "Failed to start CreateSessionTask.", e);
                            }
                        }
                    });
                }
                return;
            }

            if (!handleSendFailure(lockedGeneration, bundleInfo, throwable))
                return;
        }
    };

    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String key, Object value) {
            // Reacts only to a "network" event whose value differs from the NotReachable name, or
            // an "app_state" event equal to the Foreground name. For example, "network" with
            // "Wifi" triggers a round, while any other key returns at once.
            boolean networkUp = "network".equals(key) && !ObjectUtils.equals(value, DeviceInfoProvider.NetworkType.NotReachable.toString());
            boolean foreground = "app_state".equals(key) && (EventRecorder.AppState.Foreground.toString().equals(value));
            if (!networkUp && !foreground)
                return;

            // Blocks the event's thread until restoring is done, then starts the round on the main
            // thread with sendRequested set, which resets the backoff.
            awaitInitialization();

            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    sendRequested = true;
                    try
                    {
                        processGenerations(true);
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        JalvibexLogger.logError(TAG, "Failed to start sending bundle.", e);
                    }
                }
            });
        }
    };

    /**
     * Run by the upload executor when a backoff delay expires, and directly from submitBundle. It
     * moves to the main thread and starts a round without setting sendRequested, so the backoff
     * keeps advancing across failed retries.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        processGenerations(true);
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        JalvibexLogger.logError(TAG, "Failed to start sending bundle.", e);
                    }
                }
            });
        }
    };

    /**
     * Loads the stored generations off the main thread. On success, onPostExecute moves leftover
     * SaveData entries to Cleanup and starts the first round; a failure is only logged.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
    {
        protected AsyncTaskResult<Boolean> loadGenerations(Void... params)
        {
            try
            {
                restoreGenerations();
                return new AsyncTaskResult<>(true);
            }
            catch (Exception | OutOfMemoryError e)
            {
                return new AsyncTaskResult<>(e);
            }
        }

        protected void onInitialized(AsyncTaskResult<Boolean> result)
        {
            super.onPostExecute(result);

            if(result.hasError())
                JalvibexLogger.logError(TAG, "SendBundleManager.InitializeTask failed", result.getError());
            else
            {
                resetSaveDataGenerations();
                processGenerations(true);
            }
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            return loadGenerations(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onInitialized(result);
        }
    }

    /**
     * Adds one step to the base session task's result handling: an InvalidAppToken error sets the
     * manager's invalidAppToken flag, which limits later rounds to Cleanup entries.
     */
    private class SessionCreationTask extends CreateSessionTask {

        public SessionCreationTask(String appToken)
        {
            super(appToken);
        }

        @Override
        protected void handleResult(AsyncTaskResult<Boolean> result)
        {
            super.handleResult(result);
            if(result.hasError() && result.getError() instanceof JalvibexException && ((JalvibexException)result.getError()).getErrorType() == JalvibexException.ErrorType.InvalidAppToken)
                invalidAppToken = true;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            handleResult(result);
        }
    }

    /**
     * Sends the copies it is given, using the token set at start. When it finishes, it starts
     * another round at once if a send was requested or no errors were reported. Otherwise it
     * schedules retryRunnable after the backoff's next delay, and once the backoff is exhausted it
     * waits for an event or a new bundle.
     */
    private class SendGenerationsTask extends PrepareAndSendBundleTask
    {
        public SendGenerationsTask(List<GenerationInfo> generations)
        {
            super(appToken, generations);
        }

        protected void onSendComplete(AsyncTaskResult<Boolean> result)
        {
            super.onPostExecute(result);
            if(sendRequested || reportedErrors.isEmpty())
                processGenerations(false);
            else if((reportedErrors.size() > 0 && !retryBackoff.isExhausted()))
                retryFuture = SessionManager.getInstance().getUploadExecutor().schedule(retryRunnable, retryBackoff.next(), TimeUnit.MILLISECONDS);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onSendComplete(result);
        }
    }

    /**
     * Saves one bundle that is neither a crash nor an error report in the background. On failure,
     * handleSendFailure counts it and decides whether another attempt follows one second later; on
     * success a round starts with sendRequested set.
     */
    private class SaveGenerationInfoTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
    {
        private final SendBundleInfo bundleInfo;
        private final GenerationInfo generationInfo;
        /**
         * Written by doInBackground on a worker thread and read by onPostExecute on the main
         * thread.
         */
        private volatile boolean shouldRetry;

        public SaveGenerationInfoTask(SendBundleInfo bundleInfo, GenerationInfo generationInfo)
        {
            this.bundleInfo = bundleInfo;
            this.generationInfo = generationInfo;
        }

        protected AsyncTaskResult<Boolean> saveGenerationInfoToFiles(Void... params)
        {
            try
            {
                saveBundleInfo(bundleInfo, generationInfo);
                return new AsyncTaskResult<>(true);
            }
            catch (Exception | OutOfMemoryError e)
            {
                JalvibexLogger.logError(TAG, "SaveGenerationInfoToFilesTask failed", e);
                // The object given to the task is passed as lockedGeneration, so its counts are
                // compared with those of the live entry.
                shouldRetry = handleSendFailure(generationInfo, bundleInfo, e);
                return new AsyncTaskResult<>(e);
            }
        }

        protected void onSaveComplete(AsyncTaskResult<Boolean> result)
        {
            super.onPostExecute(result);

            if (result.hasError()) {
                // if there was an exception we will retry to save the data
                if (shouldRetry)
                    scheduleSaveGenerationInfo(bundleInfo, generationInfo, 1000);
            } else {
                // once data is saved start processing of generations
                sendRequested = true;
                processGenerations(true);
            }
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params)
        {
            return saveGenerationInfoToFiles(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onSaveComplete(result);
        }

    }
}
