/*
 * Runs a chat-style feedback screen and keeps it in step with the SDK's FeedbackManager. The
 * activity starts the manager's polling on create and stops it on destroy. It builds a custom
 * action bar and may stack an email prompt fragment on the back stack, hiding that container once
 * the stack empties. ContentFragment shows messages through an adapter laid out as a synthetic
 * loading row at position 0, then received messages, then locally composed pending ones. Manager
 * callbacks are reposted through BackgroundExecutor before they touch the adapter, and scrolling
 * both marks developer messages read and asks the manager to refresh near the top.
 */
package com.jalvibex.library.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.feedback.FeedbackState;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.feedback.MessageUtils;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import android.animation.AnimatorListenerAdapter;
import com.jalvibex.library.util.gui.ViewUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The activity handles the action bar, the email prompt and closing; message rows are handled by
 * the nested ContentFragment, MessageListAdapter and holder classes below.
 */
public class FeedbackActivity extends Activity {
    private static final String sLogTag = FeedbackActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Assigned in onCreate before showEmailFragmentIfNeeded, which reads it, so that order must be
     * kept.
     */
    private SdkPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Polling is paired with stopPolling in onDestroy, so it spans the activity's whole life,
        // including time spent in the background, not only while it is visible.
        SessionManager.getInstance().getFeedbackManager().startPolling();
        // The content view must be set before initializeActionBar and applyStyle, because
        // applyStyle looks up R.id.container in this layout.
        setContentView(R.layout.jalvibex_activity_feedback);
        initializeActionBar();
        applyStyle();
        mPreferences = SessionManager.getInstance().getSessionStore();
        showEmailFragmentIfNeeded();
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toast is only a warning; the screen still opens and the feedback manager decides
        // what to do without a network.
        if (SessionManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable) {
            Toast.makeText(this, R.string.jalvibex_feedback_network_unavailable_toast, Toast.LENGTH_SHORT).show();
        }
        // Re-reads the system date and time formats on each resume, so rows bound afterwards
        // follow locale or 12/24-hour changes made while the screen was away.
        MessageItemHolder.initDateFormats(this);
    }

    @Override
    public void onBackPressed() {
        // An open email prompt consumes the back press and animates itself away instead of closing
        // the screen.
        if (notifyEmailFragmentOnBackPressed()) {
            return;
        }
        // The count is read before super.onBackPressed, which pops a back-stack entry when one
        // exists and finishes the activity otherwise. With count 0 the screen closes and the
        // closure is reported; with count 1 only the entry is popped and nothing is reported.
        boolean backstackEmpty = getFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        if (backstackEmpty) {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling started in onCreate; without this the manager would keep polling after
        // the screen is gone.
        SessionManager.getInstance().getFeedbackManager().stopPolling();
        super.onDestroy();
    }

    /**
     * Returns true when a RequestEmailFragment sits in the prompt container, after telling it to
     * remove itself. Both the hardware back key and the action bar back button use the result to
     * decide whether to close the screen.
     */
    private boolean notifyEmailFragmentOnBackPressed() {
        RequestEmailFragment emailFragment = (RequestEmailFragment) getFragmentManager().findFragmentById(R.id.requestEmailContainer);
        if (emailFragment != null) {
            emailFragment.onBackPressed();
            return true;
        }
        return false;
    }
    
    private void applyStyle() {
        // Every appearance color is optional; null leaves the layout's own background in place.
        JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
        if (appearance.FeedbackBackgroundColor != null) {
            findViewById(R.id.container).setBackgroundColor(appearance.FeedbackBackgroundColor);
        }
    }

    /**
     * Dereferences getActionBar() directly, so the activity's theme must provide an action bar.
     * The custom view supplies the back button, title and subtitle used elsewhere in this class.
     */
    private void initializeActionBar() {
        JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_feedback_action_bar);
        // With no configured action bar color, the SDK's dialog background color resource is used.
        actionBar.setBackgroundDrawable(new ColorDrawable(appearance.FeedbackActionBarColor == null ? getResources().getColor(R.color.jalvibex_dialog_background_color) : appearance.FeedbackActionBarColor));
        View backButton = actionBar.getCustomView().findViewById(R.id.negativeButton);
        backButton.setOnClickListener(mActionBarBackButtonClickListener);
        mActionBarTitle = ((TextView) actionBar.getCustomView().findViewById(R.id.title));
        mActionBarSubtitle = ((TextView) actionBar.getCustomView().findViewById(R.id.subtitle));
        // In landscape the title shrinks to 17sp and title and subtitle get top margins of -1 and
        // -2 dp, pulling the two lines closer together.
        if (SessionManager.getInstance().getDeviceInfo().getOrientation(this) ==
            Configuration.ORIENTATION_LANDSCAPE) {
            mActionBarTitle.setTextSize(17);
            setTopMargin(mActionBarTitle, -1);
            setTopMargin(mActionBarSubtitle, -2);
        }
        if (appearance.FeedbackTitleTextColor != null) {
            mActionBarTitle.setTextColor(appearance.FeedbackTitleTextColor);
            mActionBarSubtitle.setTextColor(appearance.FeedbackTitleTextColor);
        }

        // Passes a pressed color with its fallback drawable and a normal color with its fallback
        // drawable; how colors and drawables are combined is decided by
        // SendBundleActivity.setViewClickedBackgroundColor.
        SendBundleActivity.setViewClickedBackgroundColor(backButton, this,
            appearance.FeedbackActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
            appearance.FeedbackActionBarColor, R.drawable.jalvibex_action_bar_background_normal);
    }

    /**
     * The margin is given in dp and converted to pixels. Views whose layout params carry no
     * margins are left untouched without error. Re-setting the params makes the view request a new
     * layout.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = ViewUtils.dipsToPixels(this, topMargin);
            view.setLayoutParams(mlp);
        }
    }

    private void showEmailFragmentIfNeeded() {
        // The prompt appears only when no reporter email is stored and it has not been shown
        // before. Example: empty email and flag false shows it; a stored email or flag true hides
        // the container so it takes no space.
        if (StringUtils.isNullOrEmpty(mPreferences.getReporterEmail()) && !mPreferences.isEmailForFeedbackRequested()) {
            // After recreation the fragment manager restores an existing prompt, so this check
            // keeps a second one from being added on top.
            if (getFragmentManager().findFragmentById(R.id.requestEmailContainer) == null) {
                addFragment(new RequestEmailFragment(), true);
            }
        }
        else {
            findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Uses replace, so the container holds at most one fragment, tagged and back-stack-named with
     * the class's simple name. The back-stack entry is what removeItself pops and what
     * mBackStackChangedListener watches.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
            .replace(R.id.requestEmailContainer, fragment, getName(fragment.getClass()));
        if (addToBackStack) {
            transaction.addToBackStack(getName(fragment.getClass()));
        }
        // commitAllowingStateLoss commits even after the activity state has been saved, where a
        // plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    private static String getName(Class<?> aClass) {
        return aClass.getSimpleName();
    }

    /**
     * Unlike onBackPressed, this closes the screen directly with finish() once no email prompt is
     * open, reporting the closure first.
     */
    private final View.OnClickListener mActionBarBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!notifyEmailFragmentOnBackPressed()) {
                JalvibexInternalAdapter.onFeedbackActivityClosed();
                finish();
            }
        }
    };
    /**
     * Fires after removeItself pops the prompt's entry; when the stack reaches zero the now-empty
     * container is hidden so the message list gets the space.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
            }
        }
    };
    /**
     * Set in initializeActionBar. RequestEmailFragment toggles the subtitle through its own view
     * lookup, not through this field.
     */
    private TextView mActionBarTitle;
    private TextView mActionBarSubtitle;

    /**
     * Shows the message list and input box. It loads the manager's pending messages once, then
     * follows the manager through mModelListener until it is destroyed.
     */
    public static class ContentFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.jalvibex_fragment_feedback_messages, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mInputMessageEdit = (EditText) view.findViewById(R.id.inputEdit);
            mSendButton = view.findViewById(R.id.sendButton);
            mSendButton.setOnClickListener(mSendButtonClickListener);
            mListView = (ListView) view.findViewById(R.id.list);
            mListView.setOnScrollListener(mListScrollListener);
            mMessagesAdapter = new MessageListAdapter();
            mMessagesAdapter.setRetryClickListener(mRetryButtonClickListener);
            mListView.setAdapter(mMessagesAdapter);
            FeedbackManager feedbackManager = SessionManager.getInstance().getFeedbackManager();
            mMessagesAdapter.addInitialMessages(feedbackManager.getInitialMessages());
            feedbackManager.addListener(mModelListener, true);
            applyStyle(view);
        }

        @Override
        public void onDestroy() {
            // Removes the listener registered in onViewCreated so the manager stops calling into
            // this fragment's destroyed views.
            SessionManager.getInstance().getFeedbackManager().removeListener(mModelListener);
            super.onDestroy();
        }

        private void applyStyle(View view) {
            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
            if (appearance.FeedbackInputTextColor != null) {
                mInputMessageEdit.setTextColor(appearance.FeedbackInputTextColor);
            }
            if (appearance.FeedbackInputTextHintColor != null) {
                mInputMessageEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }
            if (appearance.FeedbackBottomDelimiterColor != null) {
                view.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }
        }

        /**
         * Checks only the rows that entered the visible window since the last call. Example:
         * previous window first 3, count 5 (rows 3–7), new window first 5, count 5 (rows 5–9).
         * Rows 5–7 were already seen, so only 8 and 9 are checked. After a reset (-1) every
         * visible row is checked.
         */
        private void updateMessagesReadState(int firstVisibleItem, int visibleItemCount) {
            if (mPreviousFirstVisibleItem == firstVisibleItem && mPreviousVisibleItemCount == visibleItemCount) {
                return;
            }
            // Received messages come right after the loading row and before pending ones, so
            // when the window starts past the loading row and neither edge is a received message,
            // the window holds none.
            if (firstVisibleItem != 0 && !(mMessagesAdapter.getItem(firstVisibleItem) instanceof ReceivedMessage) &&
                !(mMessagesAdapter.getItem(firstVisibleItem + visibleItemCount - 1) instanceof ReceivedMessage)) {
                // No received messages between first and last items
                return;
            }
            // The list is reused across calls, so it is emptied before collecting this window's
            // messages.
            mMessagesToMarkRead.clear();
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                // Check if item is new
                if (mPreviousFirstVisibleItem == -1 || i < mPreviousFirstVisibleItem ||
                    i >= mPreviousFirstVisibleItem + mPreviousVisibleItemCount) {
                    markMessageAsReadIfNeeded(i, mMessagesToMarkRead);
                }
            }
            // The manager is called only when at least one developer message became read in this
            // window.
            if (mMessagesToMarkRead.size() > 0) {
                SessionManager.getInstance().getFeedbackManager().markMessagesAsRead(mMessagesToMarkRead);
            }
            // The window is recorded only on this path; the early returns above leave the previous
            // window as the baseline for the next call.
            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousVisibleItemCount = visibleItemCount;
        }

        /**
         * The bounds check comes first because getItem would otherwise index past the adapter's
         * lists. Position 0 yields null, which fails the instanceof test, so the loading row is
         * skipped. Only developer messages not yet Read are collected. Their status is set to Read
         * at once, so scrolling past them again does not collect them twice.
         */
        private void markMessageAsReadIfNeeded(int position, List<ReceivedMessage> outMessages) {
            if (position >= mMessagesAdapter.getCount()) {
                return;
            }
            Message message = mMessagesAdapter.getMessage(position);
            if (message instanceof ReceivedMessage) {
                ReceivedMessage receivedMessage = (ReceivedMessage) message;
                if (receivedMessage.status != ReceivedMessage.Status.Read && receivedMessage.type == MessageType.Developer) {
                    outMessages.add(receivedMessage);
                    receivedMessage.status = ReceivedMessage.Status.Read;
                }
            }
        }

        /**
         * Insertions shift adapter positions, so the recorded window no longer matches the rows.
         * -1 never equals a real first position, so the next scroll event re-checks every visible
         * row.
         */
        private void resetMarkMessagesAsReadState() {
            mPreviousFirstVisibleItem = -1;
            mPreviousVisibleItemCount = -1;
        }

        private ListView mListView;
        private EditText mInputMessageEdit;
        private View mSendButton;
        private MessageListAdapter mMessagesAdapter;
        /**
         * -1 in both fields means no window has been recorded yet.
         */
        private int mPreviousFirstVisibleItem = -1;
        private int mPreviousVisibleItemCount = -1;
        private final ArrayList<ReceivedMessage> mMessagesToMarkRead = new ArrayList<ReceivedMessage>();
        /**
         * A first visible position at or below 5 counts as near the top and triggers a history
         * refresh in onScroll.
         */
        private static final int VISIBLE_ITEMS_THRESHOLD = 5;
        /**
         * Empty or whitespace-only input is ignored, but accepted text is sent untrimmed. The list
         * is not changed here; the row appears when the manager reports it through
         * onInitialMessage. The input is cleared only after the message has been handed over.
         */
        private final View.OnClickListener mSendButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ViewUtils.getText(mInputMessageEdit);
                if (text == null || text.trim().isEmpty()) {
                    return;
                }
                InitialMessage message = new InitialMessage();
                message.text = text;
                message.created_on = System.currentTimeMillis();
                SessionManager.getInstance().getFeedbackManager().addInitialMessage(message);
                mInputMessageEdit.setText(null);
            }
        };
        /**
         * Asks the manager to refresh, then redraws so the loading row shows the manager's current
         * state in place of the error.
         */
        private final View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.getInstance().getFeedbackManager().refreshState();
                mMessagesAdapter.notifyDataSetChanged();
            }
        };
        /**
         * Each callback captures its arguments and posts a Runnable through
         * BackgroundExecutor.post. All adapter and list changes happen in that Runnable, not in
         * the callback itself.
         */
        private FeedbackManager.FeedbackListener mModelListener = new FeedbackManager.FeedbackListener() {
            @Override
            public void onInitialMessage(final InitialMessage message) {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessagesAdapter.addInitialMessage(message);
                        // Pending messages sit at the end of the adapter, so the new one is the
                        // last row.
                        mListView.smoothScrollToPosition(mMessagesAdapter.getCount() - 1);
                    }
                });
            }

            @Override
            public void onNewMessages(final ArrayList<ReceivedMessage> messages) {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // New rows shift positions, so the read-tracking window is reset before
                        // they are added.
                        resetMarkMessagesAsReadState();
                        // Both flags are computed before adding. The list follows new messages
                        // only if the user was already on the last row and the batch is not empty.
                        // Example: a count of 1 (loading row only) with last visible 0 scrolls,
                        // but with a jump, since smoothScroll is false.
                        boolean scrollToBottom = mListView.getLastVisiblePosition() == mMessagesAdapter.getCount() - 1 && messages.size() > 0;
                        boolean smoothScroll = mMessagesAdapter.getCount() > 1;
                        mMessagesAdapter.addReceivedMessages(messages, false);
                        if (scrollToBottom) {
                            // Measured after the addition. This may be a pending message, since
                            // pending rows follow received ones.
                            final int index = mMessagesAdapter.getCount() - 1;
                            if (smoothScroll) {
                                mListView.smoothScrollToPosition(index);
                            } else {
                                mListView.setSelection(index);
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessageSent(final InitialMessage initialMessage, final ReceivedMessage receivedMessage) {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        resetMarkMessagesAsReadState();
                        // The local copy is dropped and the server copy appended unless a message
                        // with the same id is already listed, for example delivered earlier by
                        // onNewMessages.
                        mMessagesAdapter.replaceWithReceivedMessage(initialMessage, receivedMessage);
                    }
                });
            }

            @Override
            public void onPreviousMessages(final ArrayList<ReceivedMessage> messages) {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        resetMarkMessagesAsReadState();
                        // Older history goes above the existing received messages, as topPosition
                        // is true.
                        mMessagesAdapter.addReceivedMessages(messages, true);
                    }
                });
            }

            @Override
            public void onError() {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only redraws, so the loading row's holder reads the error from the
                        // manager's state.
                        mMessagesAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        private final AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A zero count happens before the list has laid out any rows; there is nothing to
                // mark or measure then.
                if (visibleItemCount == 0) {
                    return;
                }
                // Read-state tracking runs before the state checks below, so it continues after
                // all history has loaded or an error occurred.
                updateMessagesReadState(firstVisibleItem, visibleItemCount);

                FeedbackManager feedbackManager = SessionManager.getInstance().getFeedbackManager();
                final FeedbackState state = feedbackManager.getState();
                // No refresh once all history is loaded, while a request is in flight, or while an
                // error is shown. In the error case the retry button triggers the refresh instead.
                if (state.historyLoaded || state.loading || state.error != null) {
                    return;
                }
                // Example: first visible position 3 is within the threshold of 5 and requests more
                // history; position 6 does not. The adapter is redrawn so the loading row shows
                // the new state.
                if (firstVisibleItem <= VISIBLE_ITEMS_THRESHOLD) {
                    feedbackManager.refreshState();
                    mMessagesAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Positions are the loading row at 0, then receivedMessages, then initialMessages. Example: 2
     * received and 1 pending gives count 4, with position 0 as loading, 1–2 as received and 3 as
     * pending. Received messages are de-duplicated by id; pending ones are not.
     */
    private static class MessageListAdapter extends BaseAdapter {
        private final ArrayList<ReceivedMessage> receivedMessages = new ArrayList<ReceivedMessage>();
        private final ArrayList<InitialMessage> initialMessages = new ArrayList<InitialMessage>();
        /**
         * Handed to each LoadingItemHolder when its view is first inflated, so it must be set
         * before the list first draws the loading row.
         */
        private View.OnClickListener retryClickListener;

        public void setRetryClickListener(View.OnClickListener retryClickListener) {
            this.retryClickListener = retryClickListener;
        }

        void addInitialMessage(InitialMessage message) {
            // Pending messages are appended without a duplicate check.
            initialMessages.add(message);
            notifyDataSetChanged();
        }

        void addInitialMessages(List<InitialMessage> messages) {
            initialMessages.addAll(messages);
            notifyDataSetChanged();
        }

        /**
         * A message whose id is already listed, compared by MessageUtils.MESSAGE_ID_EQUALITY, is
         * skipped. With topPosition the batch is checked against existing messages only and
         * inserted as a block, keeping its order. Otherwise each message is appended as checked,
         * so a repeated id later in the same batch is also skipped.
         */
        void addReceivedMessages(List<ReceivedMessage> messages, boolean topPosition) {
            if (topPosition) {
                ArrayList<ReceivedMessage> messagesToAdd = new ArrayList<ReceivedMessage>();
                for (ReceivedMessage m : messages) {
                    int index = CollectionUtils.indexOf(receivedMessages, m, MessageUtils.MESSAGE_ID_EQUALITY);
                    if (index < 0) {
                        messagesToAdd.add(m);
                    }
                }
                // A synthetic first message stays first. Example: existing [S, A] with S synthetic
                // and older batch [X, Y] becomes [S, X, Y, A]; without S the result would be [X,
                // Y, A].
                boolean keepSyntheticFirst = receivedMessages.size() >= 1 && receivedMessages.get(0).isSynthetic;
                receivedMessages.addAll(keepSyntheticFirst ? 1 : 0, messagesToAdd);
            }
            else {
                for (ReceivedMessage m : messages) {
                    int index = CollectionUtils.indexOf(receivedMessages, m, MessageUtils.MESSAGE_ID_EQUALITY);
                    if (index < 0) {
                        receivedMessages.add(m);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Both lists change before a single redraw. A pending message not found by id is left
         * unremoved, and the received message is appended only if its id is not already listed.
         */
        void replaceWithReceivedMessage(InitialMessage initialMessage, ReceivedMessage receivedMessage) {
            int index = CollectionUtils.indexOf(initialMessages, initialMessage, MessageUtils.MESSAGE_ID_EQUALITY);
            if (index >= 0) {
                initialMessages.remove(index);
            }
            index = CollectionUtils.indexOf(receivedMessages, receivedMessage, MessageUtils.MESSAGE_ID_EQUALITY);
            if (index < 0) {
                receivedMessages.add(receivedMessage);
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * The result is always at least 1, because the loading row is counted even with no
         * messages.
         */
        @Override
        public int getCount() {
            // Synthetic top item for loading item
            return receivedMessages.size() + initialMessages.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                // Synthetic top item for loading item
                return null;
            }
            // As we always add synthetic top element, real messages shifted to one position
            --position;
            if (position < receivedMessages.size()) {
                return receivedMessages.get(position);
            }
            return initialMessages.get(position - receivedMessages.size());
        }

        /**
         * Returns null for position 0, because the loading row has no message.
         */
        public Message getMessage(int i) {
            return (Message)getItem(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * A recycled view comes from a row of the same view type, so its tag is already the
         * matching holder. New views are inflated with the Application context and no parent. The
         * message is null for the loading row but is used only in the message branch.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Message message = getMessage(position);
            switch (getItemViewType(position)) {
                case 0: {
                    if (view == null) {
                        view = LayoutInflater.from(SessionManager.getInstance().getApplication()).inflate(R.layout.jalvibex_feedback_message, null);
                        view.setTag(new MessageItemHolder(view));
                    }
                    MessageItemHolder holder = (MessageItemHolder) view.getTag();
                    holder.bindMessage(message, getVersionChangedText(position));
                    break;
                }
                case 1: {
                    if (view == null) {
                        view = LayoutInflater.from(SessionManager.getInstance().getApplication()).inflate(R.layout.jalvibex_feedback_loading_item, null);
                        view.setTag(new LoadingItemHolder(view, retryClickListener));
                    }
                    LoadingItemHolder holder = (LoadingItemHolder) view.getTag();
                    // The loading row re-reads the manager's state on every bind, which is why
                    // callers redraw the adapter after state changes.
                    holder.updateState(SessionManager.getInstance().getFeedbackManager().getState());
                    break;
                }
            }
            return view;
        }

        /**
         * Positions 0 and 1, the loading row and the first message, never show a notice. Otherwise
         * a received message with versionChangedFrom set gets a text built from that value and the
         * message's own environment app version; pending messages get none.
         */
        private String getVersionChangedText(int position) {
            if (position <= 1) {
                return null;
            }

            Message msg = getMessage(position);
            if (msg instanceof ReceivedMessage) {
                ReceivedMessage message = (ReceivedMessage) msg;

                if (message.versionChangedFrom != null) {
                    return SessionManager.getInstance().getApplication()
                            .getString(R.string.jalvibex_feedback_app_version_changed,
                                    message.versionChangedFrom, message.environment.app.version);
                }
            }
            return null;
        }
    }

    /**
     * Caches one message row's views. The date formats and calendar fields are static and shared
     * by every row.
     */
    private static class MessageItemHolder {
        private TextView messageText;
        private TextView versionChangedText;
        private TextView dateText;
        private View textContainer;
        private ImageView sentIcon;

        /**
         * Filled by initDateFormats on resume and created lazily by formatTimestamp if still null.
         */
        private static DateFormat dateFormat;
        private static DateFormat timeFormat;
        private static Calendar currentCalendar;
        private static Calendar messageCalendar;
        /**
         * The today and yesterday day-of-year and year values are recomputed at most once an hour,
         * not on every bind.
         */
        private static long lastCalendarRefresh;
        private static int todayDayOfYear;
        private static int todayYear;
        private static int yesterdayDayOfYear;
        private static int yesterdayYear;

        static void initDateFormats(Context context) {
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        /**
         * Colors that do not depend on the message are applied once per inflated row, not on each
         * bind.
         */
        MessageItemHolder(View view) {
            messageText = (TextView) view.findViewById(R.id.text);
            versionChangedText = (TextView) view.findViewById(R.id.versionChangedInfo);
            dateText = (TextView) view.findViewById(R.id.date);
            textContainer = view.findViewById(R.id.textContainer);
            sentIcon = (ImageView) view.findViewById(R.id.sentIcon);

            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
            if (appearance.FeedbackDateTextColor != null) {
                dateText.setTextColor(appearance.FeedbackDateTextColor);
            }

            if (appearance.FeedbackVersionChangedTextColor != null) {
                versionChangedText.setTextColor(appearance.FeedbackVersionChangedTextColor);
            }

            if (appearance.FeedbackVersionChangedBackgroundColor != null) {
                versionChangedText.setBackgroundColor(appearance.FeedbackVersionChangedBackgroundColor);
            }
        }

        /**
         * Rows are recycled, so every branch sets background, text color, gravity, date, notice
         * and icon visibility, never relying on earlier state. Developer messages sit left with
         * the incoming bubble; all other types sit right with the outgoing bubble.
         */
        void bindMessage(Message message, String versionChanged) {
            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();

            if (message.getType() == MessageType.Developer) {
                // View.setBackground needs API 16, so older devices and unset colors fall back to
                // the bundled bubble drawable.
                if (appearance.FeedbackIncomingBubbleColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textContainer.setBackground(getIncomingBubbleDrawable(
                        messageText.getContext(), appearance.FeedbackIncomingBubbleColor));
                } else {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_developer_message_background);
                }
                // Text defaults to white when no incoming text color is configured.
                messageText.setTextColor(appearance.FeedbackIncomingTextColor == null ? Color.WHITE : appearance.FeedbackIncomingTextColor);
            }
            else {
                if (appearance.FeedbackOutgoingBubbleColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textContainer.setBackground(getOutgoingBubbleDrawable(
                        messageText.getContext(), appearance.FeedbackOutgoingBubbleColor));
                } else {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_client_message_background);
                }
                messageText.setTextColor(appearance.FeedbackOutgoingTextColor == null ? Color.WHITE : appearance.FeedbackOutgoingTextColor);
            }
            messageText.setText(message.getText());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
            layoutParams.gravity = message.getType() == MessageType.Developer ? Gravity.LEFT : Gravity.RIGHT;
            textContainer.setLayoutParams(layoutParams);
            // A timestamp of 0 means none, and the date line is hidden.
            if (message.getTimestamp() != 0) {
                dateText.setVisibility(View.VISIBLE);
                dateText.setText(formatTimestamp(message.getTimestamp()));
            }
            else {
                dateText.setVisibility(View.GONE);
            }

            boolean needShowVersionChanged = versionChanged != null;
            versionChangedText.setVisibility(needShowVersionChanged ? View.VISIBLE : View.GONE);

            if (needShowVersionChanged) {
                versionChangedText.setText(versionChanged);
            }

            if (message.getType() == MessageType.Developer) {
                sentIcon.setVisibility(View.GONE);
            }
            else {
                sentIcon.setVisibility(View.VISIBLE);
                Resources res = SessionManager.getInstance().getApplication().getResources();
                // A non-developer ReceivedMessage is the user's own message confirmed by the
                // server and gets the sent icon; a pending InitialMessage gets the not-sent icon.
                sentIcon.setImageDrawable((message instanceof ReceivedMessage) ?
                    res.getDrawable(R.drawable.jalvibex_feedback_icon_message_sent) :
                    res.getDrawable(R.drawable.jalvibex_feedback_icon_message_not_sent));
            }
        }

        /**
         * Built once, from the first color passed. Later calls return the same tinted drawable
         * whatever color they pass, and the one instance is shared as every matching row's
         * background.
         */
        private static Drawable incomingBubbleDrawable;
        private static Drawable outgoingBubbleDrawable;

        private static Drawable getIncomingBubbleDrawable(Context context, int color) {
            if (incomingBubbleDrawable == null) {
                incomingBubbleDrawable = context.getResources().getDrawable(
                    R.drawable.jalvibex_feedback_developer_message_background);
                float[] colorMatrix = buildColorMatrix(color);
                incomingBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
            return incomingBubbleDrawable;
        }

        private static Drawable getOutgoingBubbleDrawable(Context context, int color) {
            if (outgoingBubbleDrawable == null) {
                outgoingBubbleDrawable = context.getResources().getDrawable(
                    R.drawable.jalvibex_feedback_client_message_background);
                float[] colorMatrix = buildColorMatrix(color);
                outgoingBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
            return outgoingBubbleDrawable;
        }

        /**
         * Example: color 0xFF336699 gives the translate terms 51, 102 and 153 for red, green and
         * blue. The color's own alpha byte is not used.
         */
        private static float[] buildColorMatrix(int color) {
            // Replaces the source RGB with the given color's r, g and b, keeping the source alpha
            return new float[]{
                0, 0, 0, 0, (color >> 16) & 0xFF,
                0, 0, 0, 0, (color >> 8) & 0xFF,
                0, 0, 0, 0, (color) & 0xFF,
                0, 0, 0, 1, 0
            };
        }

        /**
         * Produces "<date part> at <time>". The date part is the today or yesterday string when
         * the message falls on those calendar days; otherwise it is the system short date. The
         * connector "at" is fixed, not a resource.
         */
        private static String formatTimestamp(long timestamp) {
            Application application = SessionManager.getInstance().getApplication();
            // Covers calls made before initDateFormats has run, using the Application context.
            if (dateFormat == null) {
                dateFormat = android.text.format.DateFormat.getDateFormat(application);
            }
            if (timeFormat == null) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(application);
            }

            if (messageCalendar == null) {
                messageCalendar = Calendar.getInstance();
            }
            messageCalendar.setTimeInMillis(timestamp);

            long currentTimestamp = System.currentTimeMillis();
            // Recomputed on first use or when more than an hour has passed since the last refresh.
            if (currentCalendar == null || currentTimestamp - lastCalendarRefresh > DateUtils.HOUR_IN_MILLIS) {
                if (currentCalendar == null) {
                    currentCalendar = Calendar.getInstance();
                } else {
                    currentCalendar.setTimeInMillis(currentTimestamp);
                }
                lastCalendarRefresh = currentTimestamp;
                todayDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);
                todayYear = currentCalendar.get(Calendar.YEAR);
                // Stepping the calendar back one day handles year boundaries. On January 1
                // yesterday becomes December 31 of the previous year, so both day and year are
                // stored. The calendar is left on yesterday and is reset from the clock at the
                // next refresh.
                currentCalendar.add(Calendar.DAY_OF_YEAR, -1);
                yesterdayDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);
                yesterdayYear = currentCalendar.get(Calendar.YEAR);
            }

            int messageDayOfYear = messageCalendar.get(Calendar.DAY_OF_YEAR);
            int messageYear = messageCalendar.get(Calendar.YEAR);
            String datePart;
            Date date = new Date(timestamp);
            if (messageDayOfYear == todayDayOfYear && messageYear == todayYear) {
                datePart = application.getString(R.string.jalvibex_today);
            }
            else if (messageDayOfYear == yesterdayDayOfYear && messageYear == yesterdayYear) {
                datePart = application.getString(R.string.jalvibex_yesterday);
            }
            else {
                datePart = dateFormat.format(date);
            }
            String timePart = timeFormat.format(date);
            return MessageFormat.format("{0} at {1}", datePart, timePart);
        }
    }

    /**
     * Binds the loading row at position 0, switching between a spinner and an error message with
     * an optional retry button.
     */
    private static class LoadingItemHolder {
        private View loadingContainer;
        private View errorContainer;
        private View retryButton;
        private TextView errorInfoText;
        private View.OnClickListener retryClickListener;

        /**
         * The retry listener is attached once here; a recycled loading row keeps the listener it
         * was created with.
         */
        LoadingItemHolder(View view, View.OnClickListener retryClickListener) {
            this.retryClickListener = retryClickListener;
            loadingContainer = view.findViewById(R.id.loadingContainer);
            errorContainer = view.findViewById(R.id.errorContainer);
            retryButton = view.findViewById(R.id.retry);
            errorInfoText = (TextView) view.findViewById(R.id.errorInfo);
            retryButton.setOnClickListener(this.retryClickListener);
            applyStyle(view);
        }

        /**
         * A set error kind means an error. Retry is offered only for the General kind; other kinds
         * show the network message without retry. With no error, the spinner is shown only while
         * loading is set.
         */
        void updateState(FeedbackState state) {
            if (state.error != null) {
                loadingContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(state.error == FeedbackState.ErrorKind.General ? View.VISIBLE : View.GONE);
                int errorId = state.error == FeedbackState.ErrorKind.General ?
                        R.string.jalvibex_feedback_general_error_info : R.string.jalvibex_feedback_network_error_info;
                errorInfoText.setText(errorId);
            }
            else {
                errorContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(state.loading ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Uses the same delimiter color key as ContentFragment's input area.
         */
        private void applyStyle(View view) {
            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
            if (appearance.FeedbackBottomDelimiterColor != null) {
                view.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }
            if (appearance.FeedbackLoadingBarBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackLoadingBarBackgroundColor);
            }
            if (appearance.FeedbackLoadingTextColor != null) {
                ((TextView) view.findViewById(R.id.loadingLabel)).setTextColor(appearance.FeedbackLoadingTextColor);
            }
            if (appearance.FeedbackErrorTextColor != null) {
                errorInfoText.setTextColor(appearance.FeedbackErrorTextColor);
            }
        }

    }

    /**
     * Asks for the reporter's email before feedback is shown. Continue stores the email and skip
     * does not, but both, like back, mark the prompt as requested and animate it away.
     */
    public static class RequestEmailFragment extends Fragment {
        private EditText mEmailEdit;
        private Button mContinueButton;
        private static final Pattern ROUGH_CHECK_EMAIL_PATTERN = Pattern.compile(".+@.+\\..+");

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.jalvibex_fragment_request_email, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mContinueButton = (Button) view.findViewById(R.id.continueButton);
            mEmailEdit = (EditText) view.findViewById(R.id.email);
            // The watcher is added before the stored email is filled in below, so that prefill
            // runs afterTextChanged and enables Continue when the stored address passes the check.
            mEmailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mContinueButton.setEnabled(isValidEmail(s));
                }
            });
            mEmailEdit.setText(SessionManager.getInstance().getSessionStore().getReporterEmail());
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entered email is passed to setReporterEmail before the prompt closes.
                    SessionManager.getInstance().setReporterEmail(ViewUtils.getText(mEmailEdit));
                    removeItself();
                }
            });
            Button skipButton = (Button) view.findViewById(R.id.skipButton);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItself();
                }
            });

            // The subtitle is hidden while the prompt is shown and restored in onDestroy.
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle)
                .setVisibility(View.GONE);
            applyStyle(view, skipButton);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Treats the home item like back, removing the prompt instead of leaving the screen.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onDestroy() {
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle)
                .setVisibility(View.VISIBLE);
            super.onDestroy();
        }

        /**
         * Called by FeedbackActivity for both the hardware back key and the action bar back
         * button.
         */
        public void onBackPressed() {
            removeItself();
        }

        private void applyStyle(View view, Button skipButton) {
            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
            if (appearance.FeedbackTitleTextColor != null) {
                ((TextView) view.findViewById(R.id.requestEmailLabel)).setTextColor(appearance.FeedbackTitleTextColor);
            }
            if (appearance.FeedbackEmailSkipTextColor != null) {
                skipButton.setTextColor(appearance.FeedbackEmailSkipTextColor);
            }
            // The skip button gets pressed and normal backgrounds only when a clicked color is
            // configured; the feedback background color serves as the normal color.
            if (appearance.FeedbackEmailSkipBackgroundClickedColor != null) {
                SendBundleActivity.setViewClickedBackgroundColor(skipButton,
                    getActivity(),
                    appearance.FeedbackEmailSkipBackgroundClickedColor, R.drawable.jalvibex_feedback_button_skip_click,
                    appearance.FeedbackBackgroundColor, R.drawable.jalvibex_feedback_button_skip_normal);
            }
            if (appearance.FeedbackEmailBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackEmailBackgroundColor);
            }
            if (appearance.FeedbackInputTextColor != null) {
                mEmailEdit.setTextColor(appearance.FeedbackInputTextColor);
            }
            if (appearance.FeedbackInputTextHintColor != null) {
                mEmailEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            }
            setContinueButtonBackground();
        }

        /**
         * On API levels below 16 the layout's own button background is kept, because
         * View.setBackground is not available there.
         */
        private void setContinueButtonBackground() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }
            JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
            final Drawable pressedDrawable = getButtonDrawable(appearance.FeedbackEmailContinueClickedColor,
                R.drawable.jalvibex_button_blue_click, getActivity());
            final Drawable enabledDrawable = getButtonDrawable(appearance.FeedbackEmailContinueActiveColor,
                R.drawable.jalvibex_button_blue_normal, getActivity());
            final Drawable disabledDrawable = getButtonDrawable(appearance.FeedbackEmailContinueNotActiveColor,
                R.drawable.jalvibex_button_blue_disabled, getActivity());

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
            background.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
            // StateListDrawable uses the first matching entry, so pressed is listed before enabled
            // and the empty state set catches the disabled button. Example: an enabled, pressed
            // button shows the pressed drawable; a disabled one shows the disabled drawable.
            background.addState(new int[] {}, disabledDrawable);

            mContinueButton.setBackground(background);
        }

        /**
         * With no configured color the bundled drawable is used; otherwise the result is a plain
         * rectangle filled with that color.
         */
        private static Drawable getButtonDrawable(Integer color, int defaultDrawableId, Context context) {
            if (color == null) {
                return context.getResources().getDrawable(defaultDrawableId);
            }
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(color);
            return shape;
        }

        /**
         * The requested flag is stored first, so the prompt is not offered again even if the
         * animation never completes. The view's top edge then slides down to its bottom over 400
         * ms, collapsing it. Popping the back stack at the end lets mBackStackChangedListener hide
         * the empty container.
         */
        private void removeItself() {
            setEmailForFeedbackRequested();
            ObjectAnimator heightAnimator = ObjectAnimator.ofInt(getView(), "top",
                    getView().getTop(), getView().getBottom()).setDuration(400);
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getActivity().getFragmentManager().popBackStack();
                }
            });
            heightAnimator.start();
        }

        private void setEmailForFeedbackRequested() {
            SessionManager.getInstance().getSessionStore().setEmailForFeedbackRequested(true);
        }

        /**
         * Null text counts as invalid and keeps Continue disabled.
         */
        private static boolean isValidEmail(Editable text) {
            if (text == null) {
                return false;
            }
            return ROUGH_CHECK_EMAIL_PATTERN.matcher(text).matches();
        }
    }
}
