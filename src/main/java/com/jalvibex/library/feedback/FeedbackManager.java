/*
 * Keeps a user-to-developer feedback conversation in sync with a server, backed by a local
 * MessageStore. InitializeTask loads the store from disk and creates the Retrofit service, and the
 * message accessors block on that task through waitForInit. Network work runs in AsyncTask
 * subclasses: doInBackground gets an access token and calls the service synchronously, and
 * onPostExecute notifies the registered FeedbackListeners. A shared syncRunnable starts sends,
 * read marks and new-message loads, and it runs once after initialization, every 5 seconds while
 * polling, and every 4 hours while enabled with an OnNewFeedbackListener set. Every access to
 * messageStore synchronizes on it, while FeedbackState is shared without a lock.
 */
package com.jalvibex.library.feedback;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.events.TraceEventProvider;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.feedback.User;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.upload.CreateSessionTask;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The TraceEventProvider hooks enable and disable turn the 4-hour sync on and off. They do not
 * touch the 5-second poll.
 */
public class FeedbackManager implements TraceEventProvider {
    private static final String TAG = FeedbackManager.class.getSimpleName();

    /**
     * Used as both the first delay and the fixed delay of the poll, so the first poll runs 5 s
     * after startPolling and each later one 5 s after the previous run ends.
     */
    private static final long PULL_PERIOD_MS = 5000;
    /**
     * 3,600,000 ms. The code derives the 4-hour sync period (14,400,000 ms) and the one-week
     * start-up cutoff (604,800,000 ms) from it.
     */
    private static final long HOUR_MS = 60 * 60 * 1000;

    /**
     * Once the conversation holds this many received messages, historyLoaded is switched on and
     * is never switched back off in this class.
     */
    private static final int ENOUGH_MESSAGES_FOR_FULL_HISTORY = 500;

    private static int retryCount = 0;

    /**
     * Most callbacks come from onPostExecute, which AsyncTask runs on the main thread.
     * refreshState and addInitialMessage call listeners on their caller's thread.
     */
    public interface FeedbackListener {
        /**
         * Called with newly loaded messages, or with the whole received list when a listener is
         * first added with triggerEvent set.
         */
        void onNewMessages(ArrayList<ReceivedMessage> receivedMessages);

        /**
         * Gets an older page, sorted oldest first, with a local greeting at index 0 when the store
         * was empty before the load.
         */
        void onPreviousMessages(ArrayList<ReceivedMessage> receivedMessages);

        /**
         * Gets the queued message together with the server's copy that replaced it in the store.
         */
        void onMessageSent(InitialMessage initialMessage, ReceivedMessage sentMessage);

        /**
         * Fires as soon as a message is queued, before any network call is made.
         */
        void onInitialMessage(InitialMessage initialMessage);

        /**
         * Carries no details, so listeners read getState().error to learn the kind.
         * LoadNewMessagesTask failures never reach this callback.
         */
        void onError();
    }

    /**
     * This state is changed from the main thread, from AsyncTask callbacks and from the
     * background poll, with no locking.
     */
    private final FeedbackState feedbackState = new FeedbackState();

    /**
     * Created once and executed once by initialize. waitForInit blocks on its get().
     */
    private final InitializeTask initializeTask;
    /**
     * Adds and removes happen under this list's own monitor.
     */
    private final List<FeedbackListener> listeners = new ArrayList<>();
    private final MessageStore messageStore;

    /**
     * Each task field holds the latest task of its kind. A start method creates a new task only
     * when the field is null or FINISHED, so at most one of each kind runs at a time.
     */
    private LoadNewMessagesTask loadNewMessagesTask;
    private MarkMessageAsReadTask markAsReadTask;
    private SendMessageTask sendMessageTask;
    /**
     * Set in InitializeTask.doInBackground. It is volatile so tasks on other threads see the
     * instance.
     */
    private volatile JalvibexService service;

    /**
     * This value is saved to the session store through setNoMessages and restored in
     * initialize. When it is true and the store still holds no messages, syncRunnable skips the
     * network round trip.
     */
    private volatile boolean noMessages;
    /**
     * SendMessageTask sets this to the newest received time before the sent message enters the
     * store, so the next LoadNewMessagesTask asks from that earlier point. It is cleared only
     * after a successful load.
     */
    private volatile Long lastSyncTime;
    /**
     * Set after the task is started, which turns later initialize calls into no-ops.
     */
    private volatile boolean initStarted;

    /**
     * Gets the Developer texts of each handled response. Its presence also decides whether enable
     * schedules the 4-hour sync.
     */
    private volatile OnNewFeedbackListener onNewFeedbackListener;
    /**
     * Used as the greeting text only when the store's greeting is null or empty.
     */
    private volatile String defaultText;
    /**
     * setOnNewFeedbackListener reads this to decide whether a newly set listener should start the
     * 4-hour sync.
     */
    private volatile boolean pollingEnabled;
    /**
     * The executor wraps each scheduled runnable, so a schedule is stopped through its future.
     */
    private volatile ScheduledFuture<?> syncFuture;
    /**
     * Future of the 5-second poll. Only startPolling and stopPolling change it.
     */
    private volatile ScheduledFuture<?> pollFuture;

    /**
     * Builds the task and store but starts no work. Nothing loads until initialize is called.
     */
    public FeedbackManager() {
        initializeTask = new InitializeTask();
        messageStore = new MessageStore();
    }

    /**
     * Affects only greetings created after the call.
     */
    public void setDefaultText(final String text) {
        defaultText = text;
    }

    @Override
    public void disable() {
        pollingEnabled = false;
        // cancel(false) lets a sync that is already running finish.
        cancel(syncFuture);
    }

    @Override
    public void enable() {
        pollingEnabled = true;

        if (onNewFeedbackListener != null) {
            final ScheduledThreadPoolExecutor executor = SessionManager.getInstance().getUploadExecutor();
            // Cancelling first means calling enable twice does not schedule the sync twice.
            cancel(syncFuture);
            // With a fixed delay, the first run comes 4 hours after enable and each later run 4
            // hours after the previous one ends.
            syncFuture = executor.scheduleWithFixedDelay(syncRunnable, 4 * HOUR_MS, 4 * HOUR_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Requires a non-null ResourceStore. Only the first call does anything.
     */
    public void initialize(final ResourceStore resources) {
        if (initStarted) {
            return;
        }

        // The path must be set before InitializeTask loads the store.
        messageStore.setFilePath(resources.getFeedbackMessagesPath());
        noMessages = SessionManager.getInstance().getSessionStore().isFeedbackNoMessages();
        // AsyncTask.execute must be called from the main thread, so initialize has the same
        // requirement.
        initializeTask.execute();
        initStarted = true;
    }

    /**
     * Points the store at the media store's path. It does not load or reload any messages.
     */
    public void updateMessagesPath() {
        messageStore.setFilePath(SessionManager.getInstance().getMediaStore().getFeedbackMessagesPath());
    }

    /**
     * Removing and then adding moves an existing listener to the end without adding a duplicate.
     * The initial onNewMessages event fires only when the listener was not already registered.
     */
    public void addListener(final FeedbackListener listener, final boolean triggerEvent) {
        boolean contains;
        synchronized (listeners) {
            contains = listeners.remove(listener);
            listeners.add(listener);
        }

        if (triggerEvent && !contains) {
            // Called outside the lock, because getReceivedMessages may block until initialization
            // ends.
            listener.onNewMessages(getReceivedMessages());
        }
    }

    public void removeListener(final FeedbackListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<FeedbackListener> getListeners() {
        synchronized (listeners) {
            return listeners;
        }
    }

    /**
     * A null listener stops the 4-hour sync. Swapping one listener for another keeps the current
     * schedule. Setting the first listener while enabled schedules the sync.
     */
    public void setOnNewFeedbackListener(final OnNewFeedbackListener listener) {
        final OnNewFeedbackListener previous = this.onNewFeedbackListener;
        // Set before enable(), which schedules the sync only when a listener is set.
        this.onNewFeedbackListener = listener;

        if (listener == null) {
            cancel(syncFuture);
        } else if (previous == null && pollingEnabled) {
            enable();
        }
    }

    /**
     * Three outcomes are possible. When offline, listeners get a local greeting (only if the store
     * is empty) and then an error. When the app token is invalid, they get a general error.
     * Otherwise the state is reset and the previous page is loaded.
     */
    @MainThread
    public void refreshState() {
        if (SessionManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable) {
            // The greeting is added only to an empty store, so repeated offline refreshes do not
            // stack several greetings.
            if (getReceivedMessages().size() == 0) {
                final ReceivedMessage message;
                synchronized (messageStore) {
                    // The text comes from the store's greeting, then defaultText, then the string
                    // resource.
                    message = createLocalMessage(messageStore.getGreeting());
                    messageStore.addReceivedMessage(message);
                }

                final ArrayList<ReceivedMessage> messages = new ArrayList<>();
                messages.add(message);

                for (final FeedbackListener listener : getListeners()) {
                    listener.onPreviousMessages(messages);
                }
            }

            // NetworkRelated makes the next syncRunnable pass call refreshState again.
            feedbackState.error = FeedbackState.ErrorKind.NetworkRelated;

            for (final FeedbackListener listener : getListeners()) {
                listener.onError();
            }
        } else if (SendBundleManager.getInstance().isInvalidAppToken()) {
            // A General error is not retried by syncRunnable.
            feedbackState.error = FeedbackState.ErrorKind.General;

            for (final FeedbackListener listener : getListeners()) {
                listener.onError();
            }
        } else {
            feedbackState.error = null;
            // Stays true until handlePreviousPageResult clears it, on both success and failure.
            feedbackState.loading = true;
            new LoadPreviousPageTask().execute();
        }
    }

    /**
     * The ids are queued in the store first, so when offline they wait there for a later
     * startMarkAsRead from the sync.
     */
    public void markMessagesAsRead(final List<ReceivedMessage> messages) {
        synchronized (messageStore) {
            messageStore.addMessageIds(messages);
        }
        startMarkAsRead();
    }

    /**
     * The message is stored before listeners run and before sending, so if it cannot be sent now,
     * syncRunnable's startSendMessage can pick it up later.
     */
    @MainThread
    public void addInitialMessage(final InitialMessage message) {
        synchronized (messageStore) {
            messageStore.addInitialMessage(message);
        }

        for (final FeedbackListener listener : getListeners()) {
            listener.onInitialMessage(message);
        }

        startSendMessage();
    }

    /**
     * Sends every queued unread id in one request. After a success, handleMarkResult calls this
     * again.
     */
    private void startMarkAsRead() {
        final DeviceInfoProvider.NetworkType networkState = SessionManager.getInstance().getNetworkType();
        if (networkState == DeviceInfoProvider.NetworkType.NotReachable || SendBundleManager.getInstance().isInvalidAppToken()) {
            return;
        }

        if (markAsReadTask != null && markAsReadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        final ArrayList<String> messageIds = getUnreadMessageIds();
        if (messageIds.size() != 0) {
            markAsReadTask = new MarkMessageAsReadTask(messageIds);
            markAsReadTask.execute();
        }
    }

    /**
     * Sends only the first queued message. handleSendResult calls this again after each success,
     * so three queued messages go out as three tasks, one after another.
     */
    private void startSendMessage() {
        if (SessionManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable ||
                SendBundleManager.getInstance().isInvalidAppToken()) {
            return;
        }

        if (sendMessageTask != null && sendMessageTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        final ArrayList<InitialMessage> messages = getInitialMessages();
        if (messages.size() != 0) {
            sendMessageTask = new SendMessageTask(messages.get(0));
            sendMessageTask.execute();
        }
    }

    /**
     * Blocks until InitializeTask has finished, then reads the list under the store lock.
     */
    public ArrayList<ReceivedMessage> getReceivedMessages() {
        waitForInit();
        synchronized (messageStore) {
            return messageStore.getReceivedMessages();
        }
    }

    public ArrayList<InitialMessage> getInitialMessages() {
        waitForInit();
        synchronized (messageStore) {
            return messageStore.getInitialMessages();
        }
    }

    private ArrayList<String> getUnreadMessageIds() {
        waitForInit();
        synchronized (messageStore) {
            return messageStore.getMessageIds();
        }
    }

    /**
     * Returns the live state object, which the tasks and refreshState keep changing.
     */
    public FeedbackState getState() {
        return feedbackState;
    }

    public void startPolling() {
        final ScheduledThreadPoolExecutor executor = SessionManager.getInstance().getUploadExecutor();
        // Cancelling first means repeated calls leave just one poll running.
        cancel(pollFuture);
        pollFuture = executor.scheduleWithFixedDelay(pollRunnable, PULL_PERIOD_MS, PULL_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public void stopPolling() {
        cancel(pollFuture);
    }

    /**
     * Null means nothing was scheduled. Passing false does not interrupt a run already in
     * progress.
     */
    private static void cancel(final ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Returns null.
        return null;
    }

    /**
     * Hands each poll tick to syncRunnable, so polling goes through the same early-return checks.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            syncRunnable.run();
        }
    };

    /**
     * This is shared by the 5-second poll, the 4-hour sync and the start-up sync. It returns early
     * when a session is already registered, when offline, when the app token is invalid, or when
     * the conversation had no messages at the last load and the store still holds none.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (SessionManager.getInstance().isSessionRegistered()) {
                return;
            }

            final DeviceInfoProvider.NetworkType networkState = SessionManager.getInstance().getNetworkType();
            if (networkState == DeviceInfoProvider.NetworkType.NotReachable || SendBundleManager.getInstance().isInvalidAppToken()) {
                return;
            }

            synchronized (messageStore) {
                // Both conditions must hold: the last load found no messages, and the store still
                // holds none.
                if (noMessages && !messageStore.hasMessages()) {
                    return;
                }
            }

            // Only the cheap checks run on the scheduling thread. The rest is posted to
            // BackgroundExecutor.
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Retries the full refresh after a network-related failure.
                        if (feedbackState.error == FeedbackState.ErrorKind.NetworkRelated) {
                            refreshState();
                        }

                        // Sending and read marking are started even when a load is already
                        // running.
                        startSendMessage();
                        startMarkAsRead();

                        // A tick that finds a load in progress starts no second one.
                        if (loadNewMessagesTask != null && loadNewMessagesTask.getStatus() != AsyncTask.Status.FINISHED) {
                            return;
                        }

                        loadNewMessagesTask = new LoadNewMessagesTask();
                        loadNewMessagesTask.execute();
                    } catch (final Exception | OutOfMemoryError e) {
                        JalvibexLogger.logError(TAG, "Failed to start mLoadNewMessagesTask.", e);
                    }
                }
            });
        }
    };

    /**
     * Failures are logged, not thrown, so callers go on with whatever the store holds.
     */
    private void waitForInit() {
        try {
            initializeTask.get();
        } catch (final Exception e) {
            JalvibexLogger.logError(TAG, "FeedbackManager.InitializeTask failed", e);
        }
    }

    /**
     * For example, a store of 500 received messages sets historyLoaded, while 499 leaves it as it
     * was.
     */
    private void updateOverflowState() {
        if (getReceivedMessages().size() >= ENOUGH_MESSAGES_FOR_FULL_HISTORY) {
            feedbackState.historyLoaded = true;
        }
    }

    /**
     * Unavailable network, DeadSystem and socket timeouts are expected, so they are not logged. No
     * state is changed here in any case.
     */
    private void reportFailure(final Throwable error, final JalvibexException.ErrorType errorType) {
        if (errorType == JalvibexException.ErrorType.NetworkUnavailable ||
                errorType == JalvibexException.ErrorType.DeadSystem ||
                error instanceof SocketTimeoutException) {
            return;
        }

        JalvibexLogger.logError(TAG, "FeedbackManager's task failed.", error);
    }

    /**
     * Runs once per manager. The result it returns carries no information that is used.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(final Void... args) {
            synchronized (messageStore) {
                // The load holds the store lock, so readers that take the lock wait for it.
                messageStore.load();
            }

            final Retrofit retrofit = SendBundleManager.getInstance().getRetrofit();
            // The service is set before doInBackground returns, so code waiting on get() can use
            // it.
            service = retrofit.create(JalvibexService.class);
            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
            handleInitResult(result);
        }

        protected void handleInitResult(final AsyncTaskResult<Boolean> result) {
            // Sync right away only if the newest message is less than a week old
            final long threshold = getNewestReceivedTime();
            if (System.currentTimeMillis() - threshold >= 7 * 24 * HOUR_MS) {
                return;
            }

            // Runs on the main thread. The heavy part is posted to BackgroundExecutor by
            // syncRunnable itself.
            syncRunnable.run();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////// HELPER METHODS ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private long getOldestReceivedTime() {
        // Expects an oldest-first list. A synthetic greeting at index 0 is skipped, so [greeting,
        // m@100, m@200] gives 100 and [greeting] alone gives the current time. The first page
        // therefore asks for the newest messages.
        synchronized (messageStore) {
            final ArrayList<ReceivedMessage> messages = getReceivedMessages();

            int offset = 0;
            if (messages.size() >= 1 && messages.get(0).isSynthetic) {
                offset = 1;
            }

            if (messages.size() == 0 || (messages.size() == 1 && offset == 1)) {
                return System.currentTimeMillis();
            }

            return messages.get(offset).received_on;
        }
    }

    private long getNewestReceivedTime() {
        // Returns 0 for an empty store or one holding only the greeting, and otherwise the last
        // message's received_on.
        synchronized (messageStore) {
            final ArrayList<ReceivedMessage> messages = getReceivedMessages();
            if (messages.size() == 0 || (messages.size() == 1 && messages.get(0).isSynthetic)) {
                return 0;
            }

            return messages.get(messages.size() - 1).received_on;
        }
    }

    /**
     * The text falls back in order: the argument, then defaultText, then the string resource. For
     * example, a null greeting with defaultText "Hi" gives "Hi".
     */
    private ReceivedMessage createLocalMessage(final String text) {
        final ReceivedMessage message = new ReceivedMessage();

        // The message never comes from the server, so a random UUID serves as its id.
        message._id = UUID.randomUUID().toString();
        message.type = MessageType.Developer;
        message.isSynthetic = true;
        // It is typed Developer and marked Read, so it looks like an already read developer
        // message.
        message.status = ReceivedMessage.Status.Read;

        if (!StringUtils.isNullOrEmpty(text)) {
            message.text = text;
        } else if (!StringUtils.isNullOrEmpty(defaultText)) {
            message.text = defaultText;
        } else {
            message.text = SessionManager.getInstance().getApplication().getString(R.string.jalvibex_feedback_default_greeting);
        }

        return message;
    }

    /**
     * Runs on the task's background thread. It sorts the response oldest first and merges it into
     * the store.
     */
    private void handleMessagesResponse(final GetMessagesResponse.Data result) {
        final ArrayList<ReceivedMessage> messages = result.messages;
        MessageUtils.sortOldestFirst(messages);

        synchronized (messageStore) {
            if (result.greeting != null) {
                messageStore.setGreeting(result.greeting);
            }

            // An empty store gets a local greeting in front of the loaded messages
            final boolean sayHello = messageStore.getReceivedMessages().size() == 0;
            messageStore.addReceivedMessages(messages);
            if (sayHello) {
                final ReceivedMessage message = createLocalMessage(messageStore.getGreeting());
                messageStore.addReceivedMessage(message);
                // Putting the greeting at index 0 of the returned list means listeners and
                // onNewFeedbackListener receive it too, since it is a Developer message.
                messages.add(0, message);
            }
        }

        if (onNewFeedbackListener == null) {
            return;
        }

        // The greeting text can be included here when one was just added.
        final ArrayList<String> developerMessages = getDeveloperTexts(messages);
        if (!CollectionUtils.isEmpty(developerMessages)) {
            onNewFeedbackListener.onNewFeedback(developerMessages);
        }
    }

    /**
     * Saved to the session store, so the flag survives a restart and is read back in initialize.
     */
    private void setNoMessages(final boolean noMessages) {
        this.noMessages = noMessages;
        SessionManager.getInstance().getSessionStore().setFeedbackNoMessages(this.noMessages);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// RETROFIT OPS ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private class LoadPreviousPageTask extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>> {
        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(final Void... args) {
            try {
                if (retryCount < 2) {
                }
                final String accessToken = getAccessToken();
                // A missing token is reported as NetworkUnavailable. That keeps it out of the logs
                // and sets the error to NetworkRelated, so a later sync tries again.
                if (accessToken == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").setErrorType(JalvibexException.ErrorType.NetworkUnavailable));
                }

                // With no real messages this is the current time, so the first request gets the
                // latest page.
                final long oldestTime = getOldestReceivedTime();
                final Response<GetMessagesResponse> response = service.getFeedbackMessages(
                        SendBundleManager.getInstance().getAppToken(),
                        accessToken,
                        TimeUtils.formatUtc(oldestTime),
                        20,
                        isMessageStoreEmpty()).execute();

                // Success needs an HTTP success, a body, the ok flag and no error object. Anything
                // else becomes an error result.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().error == null) {
                    final GetMessagesResponse.Data result = response.body().result;
                    handleMessagesResponse(result);
                    return new AsyncTaskResult<>(result.messages);
                }

                return buildErrorResult(response, response.body() == null ? null : response.body().error);
            } catch (final Exception e) {
                // Exceptions are returned rather than thrown, so onPostExecute handles every
                // failure.
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            handlePreviousPageResult(result);
        }

        protected void handlePreviousPageResult(final AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            try {
                // Loading is on only from refreshState until the first page has loaded.
                feedbackState.loading = false;

                if (result.getError() == null) {
                    // An empty page ends paging. A page with messages only sets historyLoaded once
                    // 500 messages are reached.
                    if (result.getResult().size() == 0) {
                        // An empty page means the whole history is loaded.
                        feedbackState.historyLoaded = true;
                    } else {
                        updateOverflowState();
                    }

                    for (final FeedbackListener listener : getListeners()) {
                        listener.onPreviousMessages(result.getResult());
                    }
                } else {
                    final JalvibexException.ErrorType errorType = JalvibexException.ErrorType.fromThrowable(result.getError());
                    reportFailure(result.getError(), errorType);

                    // Only NetworkUnavailable, which includes a missing token, maps to
                    // NetworkRelated and is retried by the sync.
                    feedbackState.error = errorType == JalvibexException.ErrorType.NetworkUnavailable ?
                            FeedbackState.ErrorKind.NetworkRelated :
                            FeedbackState.ErrorKind.General;

                    for (final FeedbackListener listener : getListeners()) {
                        listener.onError();
                    }
                }
            } catch (final Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "LoadPreviousPageTask.onPostExecute() failed", e);
            }
        }
    }

    /**
     * Asks for up to 500 messages newer than the newest stored one, or newer than lastSyncTime
     * when a send recorded it.
     */
    private class LoadNewMessagesTask extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>> {
        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(final Void... args) {
            try {
                final String accessToken = getAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").setErrorType(JalvibexException.ErrorType.NetworkUnavailable));
                }

                // For example, if the newest received message was at 1000 when a send stored the
                // server's copy, lastSyncTime is 1000 and this load asks from 1000.
                final long newestTime = (lastSyncTime == null) ? getNewestReceivedTime() : lastSyncTime;
                final Response<GetMessagesResponse> response = service.getFeedbackMessagesSinceNow(
                        SendBundleManager.getInstance().getAppToken(),
                        accessToken,
                        TimeUtils.formatUtc(newestTime),
                        500,
                        isMessageStoreEmpty()).execute();

                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().error == null) {
                    final GetMessagesResponse.Data result = response.body().result;
                    handleMessagesResponse(result);
                    // Cleared only on success, so a failed load asks from the same point again.
                    lastSyncTime = null;
                    return new AsyncTaskResult<>(result.messages);
                }

                return buildErrorResult(response, response.body() == null ? null : response.body().error);
            } catch (final Exception e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            handleNewMessagesResult(result);
        }

        protected void handleNewMessagesResult(final AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            try {
                if (result.getError() == null) {
                    synchronized (messageStore) {
                        // The flag is saved and read again by syncRunnable.
                        setNoMessages(!messageStore.hasMessages());
                    }

                    // The noMessages flag above is refreshed even when the load found nothing new.
                    if (result.getResult().size() == 0) {
                        return;
                    }

                    updateOverflowState();

                    for (final FeedbackListener listener : getListeners()) {
                        listener.onNewMessages(result.getResult());
                    }
                } else {
                    // Failures here reach no listener. They are only logged, through
                    // reportFailure.
                    reportFailure(result.getError(), JalvibexException.ErrorType.fromThrowable(result.getError()));
                }
            } catch (final Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "LoadNewMessagesTask.onPostExecute() failed", e);
            }
        }
    }

    /**
     * Copies the ids, so later changes to the caller's list do not change the request.
     */
    private class MarkMessageAsReadTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
        private final ArrayList<String> messageIds;

        MarkMessageAsReadTask(final ArrayList<String> messageIds) {
            this.messageIds = new ArrayList<>(messageIds);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(final Void... args) {
            try {
                final String accessToken = getAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").setErrorType(JalvibexException.ErrorType.NetworkUnavailable));
                }

                final MarkMessageAsReadRequest request = new MarkMessageAsReadRequest();
                request.ids = messageIds;

                final Response<EmptyResponse> response = service.markFeedbackMessageAsRead(
                        SendBundleManager.getInstance().getAppToken(), accessToken, request).execute();
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().error == null) {
                    // The store is read only after loading has finished.
                    waitForInit();

                    synchronized (messageStore) {
                        // The store is changed only after the server confirms, so a failed request
                        // leaves the ids in the store.
                        messageStore.markRead(messageIds);
                    }
                    return new AsyncTaskResult<>(true);
                }

                return buildErrorResult(response, response.body() == null ? null : response.body().error);
            } catch (final Exception e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
            handleMarkResult(result);
        }

        protected void handleMarkResult(final AsyncTaskResult<Boolean> result) {
            try {
                if (result.getError() == null) {
                    // Chains another pass. startMarkAsRead starts a new task only when it finds
                    // queued ids.
                    startMarkAsRead();
                } else {
                    reportFailure(result.getError(), JalvibexException.ErrorType.fromThrowable(result.getError()));
                }
            } catch (final Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "MarkMessageAsReadTask.onPostExecute() failed", e);
            }
        }
    }

    /**
     * Sends one queued InitialMessage and swaps it for the server's copy once the server accepts
     * it.
     */
    private class SendMessageTask extends AsyncTask<Void, Integer, AsyncTaskResult<ReceivedMessage>> {
        private final InitialMessage initialMessage;

        SendMessageTask(final InitialMessage message) {
            initialMessage = message;
        }

        @Override
        protected AsyncTaskResult<ReceivedMessage> doInBackground(final Void... args) {
            try {
                final String accessToken = getAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").setErrorType(JalvibexException.ErrorType.NetworkUnavailable));
                }

                final AddMessageRequest request = new AddMessageRequest();

                final SessionManager manager = SessionManager.getInstance();
                request.environment = manager.buildEnvironment(manager.getApplication());
                request.user = new User();
                // The reporter email is sent in the user email field.
                request.user.email = manager.getReporterEmail();
                request.message = initialMessage;

                final Response<AddMessageResponse> response = service.addFeedbackMessage(SendBundleManager.getInstance().getAppToken(), accessToken, request).execute();
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().error == null) {
                    final ReceivedMessage result = response.body().result;
                    // The sender and environment from the request are set on the result before it
                    // is stored and passed to listeners.
                    result.created_by = request.user;
                    result.environment = request.environment;

                    // Only the first send since the last successful load records this, so several
                    // sends in a row keep the earliest point.
                    if (lastSyncTime == null) {
                        lastSyncTime = getNewestReceivedTime();
                    }
                    synchronized (messageStore) {
                        // Runs only on success. After a failure the queued message stays in the
                        // store's initial list, and a later sync sends it again.
                        messageStore.replaceInitialMessage(initialMessage, result);
                    }
                    return new AsyncTaskResult<>(result);
                }

                return buildErrorResult(response, response.body() == null ? null : response.body().error);
            } catch (final Exception e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<ReceivedMessage> result) {
            handleSendResult(result);
        }

        protected void handleSendResult(final AsyncTaskResult<ReceivedMessage> result) {
            try {
                if (result.getError() == null) {
                    updateOverflowState();

                    for (final FeedbackListener listener : getListeners()) {
                        listener.onMessageSent(initialMessage, result.getResult());
                    }

                    // Starts the next queued message, if any.
                    startSendMessage();
                } else {
                    reportFailure(result.getError(), JalvibexException.ErrorType.fromThrowable(result.getError()));
                }
            } catch (final Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "SendMessageTask.onPostExecute() failed", e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////// HELPERS //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean isMessageStoreEmpty() {
        synchronized (messageStore) {
            return messageStore.getReceivedMessages().size() == 0;
        }
    }

    /**
     * Returns null for null input. For example, [Developer "hi", another type "x"] gives ["hi"].
     */
    private static ArrayList<String> getDeveloperTexts(final ArrayList<ReceivedMessage> messages) {
        if (messages == null) {
            return null;
        }

        final ArrayList<String> result = new ArrayList<>(messages.size());
        for (final ReceivedMessage message : messages) {
            if (message.type == MessageType.Developer) {
                result.add(message.text);
            }
        }

        return result;
    }

    /**
     * The generic result type lets each task use this for its own result type. The exception
     * message carries the HTTP code and the error object.
     */
    private static <T> AsyncTaskResult<T> buildErrorResult(final Response<?> response, final Error error) {
        // A server error with code 14002 clears the stored session, so getAccessToken returns null
        // until a session is stored again.
        if (error != null && error.code == 14002) {
            SessionManager.getInstance().getSessionStore().setSession(null);
        }

        final JalvibexException baseThrowable = new JalvibexException("Response code: " + response.code() + "; error: " + error);
        return new AsyncTaskResult<>(baseThrowable);
    }

    /**
     * Blocks until the create-session task finishes. Returns null when there is no task, no stored
     * session, no result, or the result is marked invalid.
     */
    private static String getAccessToken()
            throws ExecutionException, InterruptedException {
        final CreateSessionTask createSessionTask = SendBundleManager.getInstance().getCreateSessionTask();
        if (createSessionTask != null) {
            // An ExecutionException or InterruptedException from get() passes to the calling
            // doInBackground, whose catch turns it into an error result.
            createSessionTask.get();

            final CreateSessionResponse response = SessionManager.getInstance().getSessionStore().getSession();
            if (response != null && response.result != null && !response.result.isInvalid) {
                return response.result.access_token;
            }
        }

        return null;
    }
}
