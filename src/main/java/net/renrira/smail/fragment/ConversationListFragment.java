/*
 * Shows a mailbox's conversations in a pull-to-refresh, swipe-menu list backed by one
 * content-provider cursor loader per account, and merges the cursors into one sorted cursor when
 * the search spans more than one account. onStart reads the folder name and search from the
 * arguments and calls setSearch, which picks the accounts and folder and starts the loaders.
 * onResume then calls loadData, which registers the messaging listener, restarts the loaders after
 * the first pass and may start a mail check. Row selection is kept in selectedIds, keyed by the
 * cursor's id column, and drives edit mode, the bottom toolbar and the flag, move and delete
 * requests sent to MessagingController. Refresh results come back through setRefreshState, which
 * ends the pull indicator, records update times and briefly shows a notice with new or loaded
 * message counts.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.ConversationListActivity;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.helper.AddressFormatter;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.MergeCursor;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchBuilder;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchOperator;
import net.renrira.smail.search.SearchSpecification.SearchCondition;
import net.renrira.smail.swipemenulistview.SwipeMenuListView;
import net.renrira.smail.view.ToastHelper;
import net.renrira.smail.view.pulltorefresh.Mode;
import net.renrira.smail.view.pulltorefresh.PullToRefreshListView;

/**
 * The loader callbacks are implemented on the raw type, so onLoadFinished receives an Object and
 * casts it to Cursor before handing it to onCursorLoaded.
 */
public class ConversationListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Key under which saveState stores the selected row ids as a long array and restoreSelection
     * reads them back.
     */
    private static final String KEY_SELECTED_MESSAGES = "selectedMessages";
    private static final String KEY_SEARCH_MODE = "search_mode";
    /**
     * Request code handed to the delete confirmation dialog built in showDeleteDialog.
     */
    public static final int REQUEST_CODE_DELETE = 0;
    public static final int FLAG_REQUEST_MOVE = 1;
    /**
     * The COLUMN_ constants are positions in PROJECTION_THREADED, for example 16 is "account_uuid"
     * and 13 is "folder_id"; reordering the projection would break every cursor read in this
     * class.
     */
    public static final int COLUMN_ACCOUNT_UUID = 16;
    /**
     * Position 18 is the last projection entry, "thread_count"; this class reads it only when
     * threadMode is on, since the non-threaded projection is built without it.
     */
    public static final int COLUMN_THREAD_COUNT = 18;
    public static final String ARG_FOLDER_NAME = "folder_name";
    public static final String ARG_SEARCH = "search";
    public static final String ARG_FORCE_CHECK = "forcecheck";
    private static final int COLUMN_INTERNAL_DATE = 2;
    static final int COLUMN_SUBJECT = 3;
    static final int COLUMN_DATE = 4;
    static final int COLUMN_SENDER_LIST = 5;
    static final int COLUMN_TO_LIST = 6;
    static final int COLUMN_READ = 8;
    static final int COLUMN_FLAGGED = 9;
    static final int COLUMN_ATTACHMENT_COUNT = 12;
    private static final int COLUMN_FOLDER_ID = 13;
    static final int COLUMN_PREVIEW = 14;
    static final int COLUMN_FLAGS = 17;
    private static final int COLUMN_NAME = 15;
    private static final String ARG_FOLDER_MOVE = "foldermove";
    private static final String ARG_THREAD_MODE = "thread_mode";
    /**
     * Position 0 ("id") and position 1 ("uid") are read directly by number, as getLong(0) and
     * getString(1), rather than through named constants.
     */
    private static final String[] PROJECTION_THREADED = {"id", "uid", "internal_date", "subject", "date",
            "sender_list", "to_list", "cc_list", "read", "flagged", "answered", "forwarded", "attachment_count",
            "folder_id", "preview", "name", "account_uuid", "flags", "thread_count"};
    /**
     * Built from the threaded projection and the thread-count index; onCreateLoader uses it
     * whenever threadMode is off.
     */
    public static final String[] PROJECTION_WITHOUT_THREAD_COUNT =
            NetworkHelper.trimArray(PROJECTION_THREADED, COLUMN_THREAD_COUNT);

    /**
     * Static, so it is shared by every instance: each factory call overwrites it, and onResume
     * reads whatever value the most recent call set.
     */
    private static boolean autoRefresh;

    Context appContext;
    AccountManager accountStore;
    NewuiConversationListFragmentListener listener;
    LayoutInflater inflater;
    AddressFormatter configHelper;
    MessagingController messagingController;
    ConversationListHandler listHandler;
    EditText searchEdit;
    private ProgressBar footerProgress;
    private TextView footerHint;
    PullToRefreshListView pullToRefreshList;
    private View footerView;
    private View headerView;
    /**
     * Cleared in setRefreshState once a load-more finishes, which also resets the footer and shows
     * how many extra messages arrived.
     */
    boolean loadingMore;
    // new mail arrived; a small toast is shown when the refresh completes
    boolean newMessagesPending;
    LocalSearch currentSearch;
    private LocalSearch originalSearch;
    boolean singleAccount;
    private boolean singleFolder;
    String[] accountUuids;
    Account account;
    private Button markButton;
    private Button markAllButton;
    private Button moveButton;
    private Button deleteButton;
    private Button deleteAllButton;
    // encryption
    private TextView encryptionText;
    private ImageButton encryptionCloseButton;
    private boolean firstCreate;
    boolean hasLoaded;
    private boolean started;
    Toast toast;
    private String folderName;
    // the list is refreshing
    boolean refreshing;
    Timer timer;
    LinearLayout checkMailToast;
    private TextView checkMailToastText;
    TextView unreadCountView;
    TextView lastUpdateTimeView;
    boolean threadMode;
    /**
     * Set only for a single-account search in setSearch; it stays null for multi-account searches
     * or when getFolderInfo fails.
     */
    ConversationItem folderInfo;
    /**
     * Holds a folder name; in a multi-account checkMail it is overwritten with the first account's
     * inbox name.
     */
    String folderId;
    /**
     * Both arrays are indexed by loader id, which equals the account's index in accountUuids, and
     * both are sized in setSearch.
     */
    private Cursor[] cursors;
    private boolean[] cursorLoaded;
    /**
     * Column holding the row id used for selection: 0 for a single cursor, and looked up by name
     * on a merged cursor.
     */
    int idColumn;
    MessageReference messageReference;
    private MessageReference activeMessageReference;
    private int totalCount;
    private boolean folderMove;
    /**
     * Ensures the refresh indicator is started at most once, from either loadData or onResume.
     */
    private boolean checkStarted;
    private LinearLayout searchContainer;
    private Button cancelSearchButton;
    private ImageButton searchDeleteButton;
    private Button maskButton;
    private ProgressBar searchProgress;
    private TextView searchResultText;
    private View bottomToolbar;
    private Button searchButton;
    private Button newMailButton;
    private View bottomActionBar;
    private View footerStub;
    private View footerContainer;
    public QihooMessageListAdapter adapter;
    public LinearLayout encryptionLayout;
    public SwipeMenuListView swipeListView;
    private final String LOG_TAG = "K9.newui";
    ConversationListListener messagingListener = new ConversationListListener(this);
    /**
     * Start time of the current refresh; setRefreshState measures against it to keep the indicator
     * visible for two seconds.
     */
    long lastRefreshTime = 0L;
    /**
     * Ids read from idColumn of the selected rows; in thread mode one id stands for a whole thread
     * row.
     */
    Set<Long> selectedIds = new HashSet<Long>();
    private final TextPaint textPaint = new TextPaint();
    private final Paint grayPaint = new Paint();
    boolean paused = false;
    /**
     * One-shot flag: the first qualifying loadData consumes it, so the automatic inbox check
     * happens only once per instance.
     */
    private boolean autoCheckPending = true;
    Search_Condition searchCondition = Search_Condition.ALL;
    Edit_Mode editMode = Edit_Mode.NORMAL;
    private boolean searchMode = false;
    boolean wasPaused = false;
    /**
     * Bound to the thread that constructs the fragment, so updateTimeRunnable runs on that thread.
     */
    Handler mainHandler = new Handler();
    Runnable updateTimeRunnable = new UpdateTimeRunnable(this);
    private SearchConditionButtonListener searchConditionListener = new SearchConditionButtonListener(this);

    /**
     * Guarded by the null check, so calling it again neither inflates nor adds a second footer.
     */
    private void addFooter() {
        if (footerView == null) {
            // Progressive loading
            footerView = inflater.inflate(R.layout.ptr_listview_footer, swipeListView, false);
            swipeListView.addFooterView(footerView);
            footerStub = footerView.findViewById(R.id.ll_stub);
            footerContainer = footerView.findViewById(R.id.ll_footer);
            // Unread, starred and outbox views have no further pages to load, so their load-more
            // footer stays hidden.
            if (!isRegularFolder()) {
                footerView.setVisibility(View.GONE);
            }
            footerProgress = (ProgressBar) footerView.findViewById(R.id.ptr_listview_footer_progressbar);
            footerHint = (TextView) footerView.findViewById(R.id.ptr_listview_footer_hint_textview);
            footerContainer.setOnClickListener(new FooterClickListener(this));
        }
    }

    /**
     * Needs searchContainer and maskButton, which onCreateView looks up before it calls
     * setupListView.
     */
    private void initSearchViews() {
        cancelSearchButton = (Button) searchContainer.findViewById(R.id.cancel_search);
        searchEdit = (EditText) searchContainer.findViewById(R.id.search_edit);
        searchDeleteButton = (ImageButton) searchContainer.findViewById(R.id.search_delete);
        maskButton.setOnClickListener(searchConditionListener);
        cancelSearchButton.setOnClickListener(new CancelSearchClickListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        searchDeleteButton.setOnClickListener(new SearchDeleteClickListener(this));
    }

    /**
     * For one account, true only when both the inbox name and folderId are non-empty and equal;
     * otherwise true only for the unified inbox view.
     */
    private boolean isSearchingCurrentFolder() {
        if (singleAccount) {
            String inbox = account.getInboxFolderName();
            return !(StringUtils.isEmpty(inbox) || StringUtils.isEmpty(folderId)) && inbox.equals(folderId);
        } else return "unified_inbox".equals(folderName);
    }

    /**
     * Maps the account's sync window codes "1" to "6" onto a "within the last N" phrase; an
     * unknown code gives only the prefix and suffix, and a null code gives an empty string.
     */
    private String getRecentRangeLabel(Account account) {
        String recentRange = "";
        if (account.getSyncWindowCode() != null) {
            String recentString = account.getSyncWindowCode();
            recentRange = "最近";
            if (recentString.equals("1")) {
                recentRange = recentRange + "一天";
            } else if (recentString.equals("2")) {
                recentRange = recentRange + "三天";
            } else if (recentString.equals("3")) {
                recentRange = recentRange + "一周";
            } else if (recentString.equals("4")) {
                recentRange = recentRange + "两周";
            } else if (recentString.equals("5")) {
                recentRange = recentRange + "一个月";
            } else if (recentString.equals("6")) {
                recentRange = recentRange + "三个月";
            }
            recentRange = recentRange + "内";
        }
        return recentRange;
    }

    /**
     * The account is found by the uuid in column 16, so merged rows from several accounts each
     * resolve to their own account.
     */
    private Account getAccountFromCursor(Cursor cursor) {
        String accountUuid = cursor.getString(COLUMN_ACCOUNT_UUID);
        return accountStore.getAccount(accountUuid);
    }

    /**
     * Sets only the folder-move flag, so onStart finds no search parcel, skips setSearch and
     * leaves the folder name null.
     */
    public static ConversationListFragment newInstance(boolean folderMove, boolean autoRefresh) {
        ConversationListFragment.autoRefresh = autoRefresh;

        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FOLDER_MOVE, folderMove);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All values go into the arguments bundle, which onStart reads back each time the fragment
     * starts.
     */
    public static ConversationListFragment newSearchInstance(boolean folderMove, boolean autoRefresh, boolean threadMode,
                                                             String folderName, LocalSearch search, boolean forceCheck) {
        ConversationListFragment.autoRefresh = autoRefresh;

        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_THREAD_MODE, threadMode);
        args.putString(ARG_FOLDER_NAME, folderName);
        args.putParcelable(ARG_SEARCH, search);
        args.putBoolean(ARG_FOLDER_MOVE, folderMove);
        args.putBoolean(ARG_FORCE_CHECK, forceCheck);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The folder is opened read-write before it is returned; any exception is logged and turns
     * into a null result.
     */
    private Conversation getFolderById(Account account, long folderId) {
        LocalFolder folder;
        try {
            folder = account.getLocalStore().getFolderById(folderId);
            folder.open(Conversation.OPEN_MODE_RW);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "getFolderById() failed.", e);
            folder = null;
        }
        return folder;
    }

    /**
     * The folder is closed in finally even after the ConversationItem has been built from it; any
     * failure returns null.
     */
    private ConversationItem getFolderInfo(String folderName, Account account) {
        LocalFolder folder = null;
        try {
            folder = account.getLocalStore().getFolder(folderName);
            return new ConversationItem(appContext, folder, account);
        } catch (Exception e) {
            Logger.e("K9.newui", "getFolder(" + folderName + ") goes boom: ", e);
            return null;
        } finally {
            if (folder != null)
                folder.close();
        }
    }

    /**
     * Position -1 is ignored; a thread row holding more than one message is flagged through its
     * thread root id, and any other row through its own message id.
     */
    private void setFlagAt(int position, Flag flag, boolean newState) {
        if (position != -1) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            Account account = accountStore.getAccount(cursor.getString(COLUMN_ACCOUNT_UUID));
            if (threadMode && cursor.getInt(COLUMN_THREAD_COUNT) > 1) {
                long threadRootId = cursor.getLong(0);
                messagingController.setFlagForThreads(account, Collections.singletonList(threadRootId), flag,
                        newState);
            } else {
                long messageId = cursor.getLong(0);
                messagingController.setFlag(account, Collections.singletonList(messageId), flag, newState);
            }
            updateSelectionState();
        }
    }

    /**
     * An update time of 0 means no recorded update, so the label is hidden instead of showing a
     * relative time.
     */
    void showLastUpdateTime(long updateTime) {
        if (updateTime == 0) {
            lastUpdateTimeView.setVisibility(View.GONE);
        } else {
            lastUpdateTimeView.setText(String.format(Locale.CHINA, "%s %s",
                    getString(R.string.conversation_list_update_time), TaskCanceller.formatRelativeTime(updateTime)));
            lastUpdateTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreSelection(savedInstanceState);
        }
    }

    /**
     * The hiding runnable is posted on a new Handler bound to the calling thread, so this must run
     * on a looper thread such as the main thread.
     */
    private void showCheckMailToast(String content, long milliseconds) {
        checkMailToast.setVisibility(View.VISIBLE);
        checkMailToastText.setText(content);
        new Handler().postDelayed(new HideCheckMailToastRunnable(this), milliseconds);
    }

    /**
     * Runs when a folder refresh starts or ends; only the end (isRefreshing false) changes the
     * list, the update time and the notices.
     */
    void setRefreshState(String currentFolderName, boolean isRefreshing, boolean fromCache) {

        // Only the folder currently shown has its loading flag updated; refreshes of other folders
        // leave folderInfo untouched.
        if (folderInfo != null && folderInfo.name.equals(currentFolderName)) {
            folderInfo.loading = isRefreshing;
        }

        if (!isRefreshing) {
            // Restores pulling from the top, which may have been changed while the refresh ran.
            pullToRefreshList.setMode(Mode.PULL_FROM_START);

            long now = System.currentTimeMillis();
            // keep the refresh indicator visible for at least two seconds
            if (now - lastRefreshTime < 2000) {
                Logger.debug("K9.newui", "set refresh false delay: " + (lastRefreshTime + 2000 - now));
                long time = lastRefreshTime;
                // Example: with lastRefreshTime 10000 and now 11500 the delay is 500 ms, so the
                // indicator ends 2000 ms after the refresh began; the captured start time goes
                // with the runnable.
                listHandler.postDelayed(new ResetRefreshRunnable(this, time), lastRefreshTime + 2000 - now);
            } else
                pullToRefreshList.onRefreshComplete();

            // The clock is read again because the branch above may have taken time, and this value
            // is what gets stored as the update time.
            now = System.currentTimeMillis();
            // A result served from cache shows the stored update time; a real sync stores the
            // current time first and then shows it.
            if (fromCache) {
                if (account != null) {
                    showLastUpdateTime(account.getLastUpdateTime(accountStore, folderInfo.name));
                } else {
                    // Without a single account only the unified inbox shows an update time,
                    // computed by updateTimeRunnable; other views hide the label.
                    if ("inbox".equalsIgnoreCase(folderId)) {
                        mainHandler.post(updateTimeRunnable);
                    } else {
                        lastUpdateTimeView.setVisibility(View.GONE);
                    }
                }

            } else {
                if (account != null) {
                    account.setLastUpdateTime(accountStore, folderInfo.name, now);
                    showLastUpdateTime(now);
                } else {
                    if ("inbox".equalsIgnoreCase(folderId)) {
                        // Every account gets the same time recorded under folderId, so the unified
                        // inbox time stays the same across accounts.
                        Account[] accounts = accountStore.getAccounts();
                        for (Account account : accounts) {
                            account.setLastUpdateTime(accountStore, folderId, now);
                        }
                        mainHandler.post(updateTimeRunnable);
                    } else {
                        lastUpdateTimeView.setVisibility(View.GONE);
                    }
                }
            }

            // A new-mail notice takes priority over a load-more notice; the counters are zeroed
            // after being read, so the next refresh counts from zero.
            if (newMessagesPending) {
                // show toast
                newMessagesPending = false;
                if (singleAccount) {
                    if (account.newMessageCount > 0) {
                        showCheckMailToast("有" + account.newMessageCount + "封新未读邮件", 1000);
                    } else {
                        // With no new mail, the "no new mail" notice appears only when a network
                        // is available, so an offline refresh shows nothing.
                        if (NetworkHelper.isNetworkAvailable(Secmail.getInstance())) {
                            showCheckMailToast(
                                    getRecentRangeLabel(account)
                                            + "没有新邮件", 1000);
                        }
                    }
                    account.newMessageCount = 0;
                } else {
                    // Sums and resets every account's count; for example accounts holding 2 and 3
                    // new messages give a notice for 5.
                    Account[] accounts = accountStore.getAccounts();
                    int num = 0;
                    if (accounts != null && accounts.length > 0) {
                        for (Account account2 : accounts) {
                            num += account2.newMessageCount;
                            account2.newMessageCount = 0;
                        }
                    }
                    if (num > 0) {
                        showCheckMailToast("有" + num + "封新未读邮件", 1000);
                    } else {
                        if (NetworkHelper.isNetworkAvailable(Secmail.getInstance()))
                            showCheckMailToast("没有新邮件", 1000);
                    }
                }
            } else if (loadingMore) {
                loadingMore = false;
                setFooterLoading(false);
                // The outbox never loads more, so it always shows the "no more mail" notice and
                // leaves the counters alone.
                if (folderInfo != null && "K9MAIL_INTERNAL_OUTBOX".equalsIgnoreCase(folderInfo.name)) {
                    showCheckMailToast("没有更多邮件", 1000);
                } else {
                    if (singleAccount) {
                        // moreMessageCount is read, shown and then reset to 0, mirroring the
                        // new-message handling above.
                        if (account.moreMessageCount > 0) {
                            showCheckMailToast("加载出" + account.moreMessageCount
                                    + "封更多邮件", 1000);
                        } else {
                            showCheckMailToast(
                                    getRecentRangeLabel(account) + "没有更多邮件", 1000);
                        }
                        account.moreMessageCount = 0;
                    } else {

                        Account[] accounts = accountStore.getAccounts();
                        int num = 0;
                        if (accounts != null && accounts.length > 0) {
                            for (int i = 0; i < accounts.length; i++) {
                                num += accounts[i].moreMessageCount;
                                accounts[i].moreMessageCount = 0;
                            }
                        }
                        if (num > 0) {
                            showCheckMailToast("加载出" + num + "封更多邮件",
                                    1000);
                        } else {
                            showCheckMailToast("没有更多邮件", 1000);
                        }
                    }
                }
            }
        }

    }

    /**
     * In thread mode each message stands for its whole thread; the selection is cleared in both
     * cases.
     */
    private void deleteMessages(List<MailMessage> list) {
        if (threadMode) {
            messagingController.deleteThreads(list);
        } else {
            messagingController.deleteMessages(list, null);
        }
        clearSelection();
    }

    /**
     * Messages are grouped by source folder name; messages already in the target folder are
     * skipped. Example: two from Inbox and one from Sent, moved to Sent, lead to one move call for
     * the two Inbox messages.
     */
    private void moveMessages(List<MailMessage> list, String targetFolderId) {
        Map<String, List<MailMessage>> folderIdArrays = new HashMap<String, List<MailMessage>>();
        for (MailMessage message : list) {
            // A single message that cannot be moved aborts the whole request before anything is
            // moved, and the selection is kept.
            if (!messagingController.isMoveCapable(message)) {
                ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.move_copy_cannot_copy_unsynced_message);
                return;
            }
            String folderId = message.getFolder().getName();
            if (folderId.equals(targetFolderId))
                continue;
            List<MailMessage> folderIdMessages = folderIdArrays.get(folderId);
            if (folderIdMessages == null) {
                folderIdMessages = new ArrayList<MailMessage>();
                folderIdArrays.put(folderId, folderIdMessages);
            }
            folderIdMessages.add(message);
        }
        // One controller call per source folder, using the account of the group's first message.
        for (String folderId : folderIdArrays.keySet()) {
            List<MailMessage> folderIdMessages = folderIdArrays.get(folderId);
            Account account = folderIdMessages.get(0).getFolder().getAccount();
            if (threadMode) {
                messagingController.moveMessagesInThread(account, folderId, folderIdMessages, targetFolderId);
            } else {
                messagingController.moveMessages(account, folderId, folderIdMessages, targetFolderId, null);
            }
        }
        clearSelection();
    }

    /**
     * Collects the selected rows, or every row when none is selected, per account, split into
     * thread rows flagged by root id and plain messages flagged by message id.
     */
    private void applyFlagToSelected(Flag flag, boolean newState) {
        HashMap<Account, List<Long>> accountMessages = new HashMap<Account, List<Long>>();
        HashMap<Account, List<Long>> accountThreads = new HashMap<Account, List<Long>>();
        Set<Account> accounts = new HashSet<Account>();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            long messageId = cursor.getLong(idColumn);
            // with nothing selected the flag applies to every item
            if (selectedIds.size() != 0 && !selectedIds.contains(messageId)) {
                continue;
            }
            String accountUuid = cursor.getString(COLUMN_ACCOUNT_UUID);
            Account account2 = accountStore.getAccount(accountUuid);
            accounts.add(account2);
            // A thread row with only one message is handled as a plain message.
            if (threadMode && cursor.getInt(COLUMN_THREAD_COUNT) > 1) {
                List<Long> threads = accountThreads.get(account2);
                if (threads == null) {
                    threads = new ArrayList<Long>();
                    accountThreads.put(account2, threads);
                }
                threads.add(cursor.getLong(0));
            } else {
                List<Long> messages = accountMessages.get(account2);
                if (messages == null) {
                    messages = new ArrayList<Long>();
                    accountMessages.put(account2, messages);
                }
                messages.add(cursor.getLong(0));
            }
        }
        // Each account can receive both a message call and a thread call when its rows are mixed.
        for (Account account2 : accounts) {
            List<Long> messages = accountMessages.get(account2);
            List<Long> threads = accountThreads.get(account2);
            if (messages != null) {
                messagingController.setFlag(account2, messages, flag, newState);
            }
            if (threads != null) {
                messagingController.setFlagForThreads(account2, threads, flag, newState);
            }
        }
        updateSelectionState();

    }

    /**
     * Returns null when the folder cannot be opened.
     */
    private String getFolderName(Account account, long folderId) {
        try {
            Conversation folder = getFolderById(account, folderId);
            if (folder != null) {
                return folder.getName();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "getFolderNameById() failed.", e);
        }
        return null;
    }

    /**
     * Takes an adapter position, not a list position; callers subtract the list header offset
     * first.
     */
    private void toggleSelection(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            // Rows whose cursor does not contain idColumn are left unselectable.
            if (idColumn < columnCount) {
                long messageId = cursor.getLong(idColumn);
                boolean selected = selectedIds.contains(messageId);
                if (selected) {
                    selectedIds.remove(messageId);
                } else {
                    selectedIds.add(messageId);
                }
                // Non-thread rows and single-message threads count as one message.
                int threadCount;
                if (!threadMode || (threadCount = cursor.getInt(COLUMN_THREAD_COUNT)) <= 1) {
                    threadCount = 1;
                }
                int size = selectedIds.size();
                // size is taken after the toggle; selecting a 3-message thread with nothing
                // selected gives 3 + 1 = 4 > 0 and enters edit mode, while deselecting the only
                // single row gives 0 - 1 = -1, which does not. Edit mode is never left here.
                if ((selected ? size - threadCount : threadCount + size) > 0) {
                    setEditMode(true);
                }
                adapter.notifyDataSetChanged();
                // Selecting hides the search keyboard so the toolbar underneath becomes visible.
                searchEdit.clearFocus();
                NetworkHelper.hideSoftInput(getActivity());
                updateToolbar();
            }
        }
    }

    /**
     * Copies the id set into a long array, since Bundle stores primitive arrays.
     */
    private void saveState(Bundle bundle) {
        long[] ids = new long[selectedIds.size()];
        int index = 0;
        for (long id : selectedIds) {
            ids[index++] = id;
        }
        bundle.putLongArray(KEY_SELECTED_MESSAGES, ids);
        bundle.putBoolean(KEY_SEARCH_MODE, searchMode);
    }

    /**
     * Returns an empty list when the message cannot be fetched, so deleteMessages still clears the
     * selection.
     */
    private List<MailMessage> getMessageListAt(int position) {
        List<MailMessage> messages = new ArrayList<MailMessage>();
        MailMessage message = getMessageAt(position);
        if (message != null) {
            messages.add(message);
        }
        return messages;
    }

    /**
     * Assumes the bundle came from saveState, which always writes the id array.
     */
    private void restoreSelection(Bundle savedInstanceState) {
        long[] ids = savedInstanceState.getLongArray(KEY_SELECTED_MESSAGES);
        for (long id : ids) {
            selectedIds.add(id);
        }
        searchMode = savedInstanceState.getBoolean(KEY_SEARCH_MODE);
    }

    /**
     * Toggles between the spinner and the hint text, resetting the hint to its normal text when
     * loading ends.
     */
    void setFooterLoading(boolean loading) {
        if (loading) {
            footerProgress.setVisibility(View.VISIBLE);
            footerHint.setVisibility(View.GONE);
        } else {
            footerHint.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            footerHint.setText(getActivity().getResources().getString(R.string.xlistview_footer_hint_normal));
        }
    }

    private MailMessage getMessageAt(int position) {
        MailMessage message = null;
        if (position != -1) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            // Column 1 is the message uid within the folder taken from column 13.
            String uid = cursor.getString(1);
            Account account = getAccountFromCursor(cursor);
            long folderId = cursor.getLong(COLUMN_FOLDER_ID);
            Conversation folder = getFolderById(account, folderId);
            // folder is null when getFolderById failed, which makes getMessage throw a
            // NullPointerException; that is not caught here because only MessagingException is.
            try {
                message = folder.getMessage(uid);
            } catch (MessagingException e) {
                Logger.e("secmail", "Something went wrong while fetching a message", e);
            }
        }
        return message;
    }

    /**
     * Moves only the selected rows; an empty selection yields an empty list, so only the selection
     * is cleared.
     */
    private void moveSelectedTo(String destFolderId) {
        moveMessages(getSelectedMessages(), destFolderId);
    }

    /**
     * The action bar is hidden in both cases; updateToolbar shows it again afterwards when edit
     * mode is on.
     */
    private void setBottomToolbarMode(boolean searching) {
        if (searching) {
            searchContainer.setVisibility(View.VISIBLE);
            bottomToolbar.setVisibility(View.GONE);
            footerStub.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
            bottomActionBar.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.GONE);
            bottomToolbar.setVisibility(View.VISIBLE);
            footerStub.setVisibility(View.VISIBLE);
            footerContainer.setVisibility(View.VISIBLE);
            bottomActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Column 9 is 1 for a flagged row, so the call sets the opposite state.
     */
    void toggleFlagged(int position) {
        boolean flagged = ((Cursor) adapter.getItem(position)).getInt(COLUMN_FLAGGED) == 1;
        setFlagAt(position, Flag.FLAGGED, !flagged);
    }

    /**
     * Ignored outside search mode; an empty query restores the search-field buttons and hides the
     * clear button.
     */
    void updateSearchQuery(String query) {
        if (searchMode) {
            runSearch(query);
            if (StringUtils.isEmpty(query)) {
                searchDeleteButton.setVisibility(View.GONE);
                setSearchButtonsVisible(true);
            } else {
                searchDeleteButton.setVisibility(View.VISIBLE);
                setSearchButtonsVisible(false);
            }
        }
    }

    private void setSearchButtonsVisible(boolean visible) {
        if (visible) {
            maskButton.setVisibility(View.VISIBLE);
        } else {
            maskButton.setVisibility(View.GONE);
        }
    }

    /**
     * An empty query goes back to the search the fragment was opened with; either way every loader
     * is restarted with the new conditions.
     */
    private void runSearch(String query) {
        if (StringUtils.isEmpty(query))
            currentSearch = originalSearch;
        else
            currentSearch = buildSearch(query);
        restartLoaders();
    }

    /**
     * Conditions are added with or, so the ALL choice matches a message whose sender, subject or
     * body contains the query.
     */
    private LocalSearch buildSearch(String query) {
        LocalSearch localSearch = new LocalSearch(getString(R.string.search_results));
        localSearch.setManualSearch(true);

        if (searchCondition == Search_Condition.ALL) {
            localSearch.or(new SearchCondition(SearchField.SENDER, SearchOperator.CONTAINS, query));
            localSearch.or(new SearchCondition(SearchField.SUBJECT, SearchOperator.CONTAINS, query));
            localSearch.or(new SearchCondition(SearchField.MESSAGE_CONTENTS, SearchOperator.CONTAINS, query));
        } else if (searchCondition == Search_Condition.SENDER) {
            localSearch.or(new SearchCondition(SearchField.SENDER, SearchOperator.CONTAINS, query));
        } else if (searchCondition == Search_Condition.SUBJECT) {
            localSearch.or(new SearchCondition(SearchField.SUBJECT, SearchOperator.CONTAINS, query));
        } else if (searchCondition == Search_Condition.MESSAGE_CONTENT) {
            localSearch.or(new SearchCondition(SearchField.MESSAGE_CONTENTS, SearchOperator.CONTAINS, query));
        }

        // Keeps the account scope of the original search: the all-accounts marker, or the single
        // account's uuid.
        if (originalSearch.searchAllAccounts()) {
            localSearch.addAccountUuid("allAccounts");
        } else {
            localSearch.addAccountUuid(account.getUuid());
        }
        return localSearch;
    }

    private void readFolderMoveArg() {
        folderMove = getArguments().getBoolean(ARG_FOLDER_MOVE);
    }

    private void resetNotifications() {
        if (singleAccount) {
            messagingController.clearNotifications(appContext, account);
        } else {
            for (Account accountItem : accountStore.getAccounts()) {
                messagingController.clearNotifications(appContext, accountItem);
            }
        }
    }

    private void setupListView() {
        swipeListView.setScrollingCacheEnabled(false);
        swipeListView.setVerticalFadingEdgeEnabled(false);
        // create sliding menu
        ConversationMenuCreator creator = new ConversationMenuCreator(this);
        swipeListView.setMenuCreator(creator);
        swipeListView.setOnMenuItemClickListener(new MenuItemClickListener(this));
        swipeListView.setOnSwipeListener(new SwipeListener(this));
        swipeListView.setOnItemClickListener(this);
        swipeListView.setOnItemLongClickListener(this);

        addFooter();
        initSearchViews();
        adapter = new QihooMessageListAdapter(this);
        pullToRefreshList.setAdapter(adapter);
        adapter.registerDataSetObserver(new AdapterObserver(this));
    }

    /**
     * Reads the folder name from the activity's intent rather than the fragment arguments; the
     * three virtual folders count as irregular.
     */
    boolean isRegularFolder() {
        String folderName = getActivity().getIntent().getStringExtra(ARG_FOLDER_NAME);
        return !folderName.equals("unread_folder") && !folderName.equals("star_folder")
                && !folderName.equals("K9MAIL_INTERNAL_OUTBOX");
    }

    /**
     * Called from onResume once setSearch has run; starts listening for updates, refreshes data
     * and may start a mail check.
     */
    private void loadData() {
        started = true;
        paused = false;

        messagingController.addListener(messagingListener);

        resetNotifications();

        // On the first pass the loaders were just started by initLoader in setSearch, so they are
        // restarted only on later resumes.
        if (firstCreate) {
            firstCreate = false;
        } else {// force refresh
            restartLoaders();
        }

        if (isSearchingCurrentFolder()) {

            // A single-folder view reports its own account number; otherwise the last account in
            // the store is reported.
            if (singleFolder)
                messagingController.setCurrentAccountNumber(String.valueOf(account.getAccountNumber()));
            else
                messagingController.setCurrentAccountNumber(String.valueOf(
                        accountStore.getAccounts()[accountStore.getAccounts().length - 1].getAccountNumber()));
        }

        if (account != null) {
            showLastUpdateTime(account.getLastUpdateTime(accountStore, folderInfo.name));
        } else if (folderName.equals("unified_inbox")) {
            mainHandler.post(updateTimeRunnable);
        } else {
            lastUpdateTimeView.setVisibility(View.GONE);
        }

        // A check runs when the arguments force it, or on the first resume of a single-account
        // inbox.
        if (getArguments().getBoolean(ARG_FORCE_CHECK)
                || (autoCheckPending && singleFolder && folderInfo != null && account != null
                && account.getInboxFolderName() != null
                && account.getInboxFolderName().equalsIgnoreCase(folderInfo.name))) {
            // The flag is captured before being cleared, so the pull indicator is started only
            // when this is not the automatic check.
            boolean autoCheck = autoCheckPending;
            autoCheckPending = false;
            // checkMail needs the folder and account set by setSearch, which hasLoaded confirms.
            if (hasLoaded)
                checkMail();
            if (!checkStarted) {
                checkStarted = true;
                if (!autoCheck)
                    pullToRefreshList.setRefreshing();
            }
        }

        updateEncryptionBanner();
        wasPaused = false;
        // Background loading runs only for real folders, matching the footer and pull mode set up
        // for them.
        if (isRegularFolder())
            startBackgroundLoad();
    }

    /**
     * Each call creates its own single-thread executor for the task.
     */
    void startBackgroundLoad() {
        Executors.newSingleThreadExecutor().execute(
                new BackgroundLoadTask(this));
    }

    /**
     * Zeroes the counters that setRefreshState reads for its notices, so counts from before a
     * pause are not reported later.
     */
    private void resetNewCounts() {
        if (singleAccount) {
            account.moreMessageCount = 0;
            account.newMessageCount = 0;
        } else {

            Account[] accounts = accountStore.getAccounts();
            if (accounts != null && accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    accounts[i].moreMessageCount = 0;
                    accounts[i].newMessageCount = 0;
                }
            }
        }
    }

    /**
     * Hides the encryption banner when the account no longer has encryption enabled; it does
     * nothing when no single account is set.
     */
    private void updateEncryptionBanner() {
        if (account != null) {
            boolean isEncryption = account.isEncryptEnabled();
            if ((encryptionLayout.getVisibility() == View.VISIBLE)
                    && !isEncryption) {
                encryptionLayout.setVisibility(View.GONE);
            } else if (encryptionLayout.getVisibility() == View.GONE
                    && isEncryption) {
            }
        }
    }

    /**
     * Newest first, with id breaking ties between messages of the same date.
     */
    private String getSortOrder() {
        return "date DESC, id DESC";
    }

    /**
     * In thread mode counts each selected thread row by its message count, with a minimum of one,
     * and logs the total.
     */
    final void logSelectedCount() {
        if (!threadMode) {
            selectedIds.size();
        } else {
            int size = 0;
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Cursor cursor = (Cursor) adapter.getItem(i);
                long messageId = cursor.getLong(idColumn);
                if (selectedIds.contains(messageId)) {
                    int msgCount = cursor.getInt(COLUMN_THREAD_COUNT);

                    size += msgCount > 1 ? msgCount : 1;
                }
            }
            Logger.info("secmail", "Selected Count: %d", size);
        }
    }

    /**
     * Ends the pull indicator and stops listening for controller updates until the next loadData.
     */
    final void onRefreshDone() {
        pullToRefreshList.onRefreshComplete();
        messagingController.removeListener(messagingListener);
        resetNotifications();
    }

    /**
     * Does nothing before setSearch has sized cursorLoaded; otherwise restarts each account's
     * loader and marks it not loaded.
     */
    private void restartLoaders() {
        if (cursorLoaded != null) {
            LoaderManager loaderManager = getLoaderManager();
            for (int i = 0; i < accountUuids.length; i++) {
                cursorLoaded[i] = false;
                loaderManager.restartLoader(i, null, this);
            }
        }
    }

    /**
     * With no selection the dialog asks about deleting everything, which matches deleteSelected.
     */
    final void showDeleteDialog() {
        Resources resources = getResources();
        String message;
        if (selectedIds.size() == 0) {
            message = resources.getString(R.string.delete_all_message);
        } else {
            if (threadMode) {
                boolean allSubjectMode = true;
                boolean allThreadMode = true;
                int messageCount = 0;
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    Cursor cursor = (Cursor) adapter.getItem(i);
                    // A row with thread count 0 clears allSubjectMode, any other value clears
                    // allThreadMode; only when every row is nonzero does the dialog count
                    // conversations. Example: selected rows with counts 3 and 1 give 2
                    // conversations and 4 messages.
                    if (cursor.getInt(COLUMN_THREAD_COUNT) == 0) {
                        allSubjectMode = false;
                    } else {
                        allThreadMode = false;
                    }
                    if (selectedIds.contains(cursor.getLong(idColumn)))
                        messageCount += Math.max(cursor.getInt(COLUMN_THREAD_COUNT), 1);
                }
                // Counts only messages that could be fetched, so it can be lower than
                // selectedIds.size().
                final int size = getSelectedMessages().size();
                if (allThreadMode) {
                    message = String.format(Locale.CHINA, "要删除这%d封邮件吗？", size);
                } else if (allSubjectMode) {
                    message = String.format(Locale.CHINA, "要删除这%d个对话吗？（共%d封邮件）", selectedIds.size(), messageCount);
                } else {
                    message = String.format(Locale.CHINA, "要删除这%d封邮件吗？", size);
                }
            } else {
                message = String.format(Locale.CHINA, "要删除这%d封邮件吗？", selectedIds.size());
            }
        }
        String positive = resources.getString(R.string.delete_messages_positive);
        String cancel = resources.getString(R.string.cancel);
        CustomConfirmDialog.newInstance(REQUEST_CODE_DELETE, message, positive, cancel)
                .show(getFragmentManager(), "dialog_delete_messages");
    }

    /**
     * Opens each selected row's folder and fetches the message; rows that fail are left out.
     */
    final List<MailMessage> getSelectedMessages() {
        List<MailMessage> list = new ArrayList<MailMessage>(selectedIds.size());
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            long messageId = cursor.getLong(idColumn);
            if (selectedIds.contains(messageId)) {
                MailMessage message = getMessageAt(i);
                if (message != null)
                    list.add(message);
            }
        }
        return list;
    }

    private void clearSelection() {
        selectedIds.clear();
    }

    /**
     * Used when nothing is selected; fetches every loaded row's message.
     */
    final List<MailMessage> getAllMessages() {
        List<MailMessage> list = new ArrayList<MailMessage>(adapter.getCount());
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            MailMessage message = getMessageAt(i);
            if (message != null)
                list.add(message);
        }
        return list;
    }

    private void updateSelectionState() {
        boolean hasUnread = false;
        boolean hasUnflagged = false;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            long messageId = cursor.getLong(idColumn);
            if (selectedIds.contains(messageId)) {
                boolean isRead = cursor.getInt(COLUMN_READ) == 1;
                boolean isFlagged = cursor.getInt(COLUMN_FLAGGED) == 1;
                if (!isFlagged)
                    hasUnflagged = true;
                if (!isRead)
                    hasUnread = true;
                if (hasUnread && hasUnflagged) {
                    break;
                }
            }
        }
    }

    /**
     * The adapter's current cursor, which may be the merged cursor.
     */
    public Cursor getCursor() {
        return adapter.getCursor();
    }

    public void deleteMessageAt(int position) {
        deleteMessages(getMessageListAt(position));
    }

    /**
     * status 0 sets FLAGGED and any other status sets SEEN; for example action 13 with status 1
     * marks the target rows unread, and action 11 with status 0 flags them.
     */
    public void onMenuAction(int action, int status) {
        boolean flagged = false;
        boolean read = true;
        boolean flagMode = status == 0;
        switch (action) {
            case 11:
                flagged = true;
                break;
            case 12:
                break;
            case 13:
                flagged = true;
                read = false;
                break;
            default:
                read = false;
                break;
        }
        if (flagMode) {
            applyFlagToSelected(Flag.FLAGGED, flagged);
        } else {
            applyFlagToSelected(Flag.SEEN, read);
        }
    }

    /**
     * Stores this loader's cursor in its slot and shows the merge of every slot when there is more
     * than one account.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor mCursor) {
        Logger.e("secmail", "onLoadFinished");
        int loaderId = loader.getId();
        cursors[loaderId] = mCursor;
        cursorLoaded[loaderId] = true;

        final Cursor cursor;
        // With several accounts the merge is rebuilt from all slots; a slot whose loader has not
        // finished yet is still null at this point.
        if (cursors.length > 1) {
            cursor = new MergeCursor(cursors, getCursorComparator());
            idColumn = cursor.getColumnIndex("_id");
        } else {
            cursor = mCursor;
            idColumn = 0;
        }
        // Total rows across all merged accounts, returned by getTotalCount.
        totalCount = cursor.getCount();
        adapter.swapCursor(cursor);


        // Broadcast so other components can react to the new list contents.
        Intent intent = new Intent("cursor_update");
        getActivity().sendBroadcast(intent);

        if (listener != null)
            listener.fragmentDataloadfinished();
        // During search, non-empty results clear the selection, so ids from the previous result
        // list do not stay selected.
        if (searchMode) {
            if (cursor.getCount() == 0) {
                searchResultText.setVisibility(View.VISIBLE);
            } else {
                searchResultText.setVisibility(View.GONE);
                selectedIds.clear();
                updateToolbar();
            }
        } else if (!singleAccount && !isRegularFolder() || "K9MAIL_INTERNAL_OUTBOX".equals(folderId)) {
            if (cursor.getCount() == 0) {
                searchResultText.setVisibility(View.VISIBLE);
                searchResultText.setAlpha(0.5f);
                int type;
                // Maps the virtual folder name onto the text shown when the list is empty; any
                // other name gets the generic text.
                switch (folderName) {
                    case "unread_folder":
                        type = 0;
                        break;
                    case "star_folder":
                        type = 1;
                        break;
                    case "K9MAIL_INTERNAL_OUTBOX":
                        type = 2;
                        break;
                    default:
                        type = -1;
                        break;
                }
                String resultTex;
                switch (type) {
                    case 0:
                        resultTex = "没有" + "未读邮件";
                        break;
                    case 1:
                        resultTex = "没有" + "星标邮件";
                        break;
                    case 2:
                        resultTex = "没有" + "正在发送的邮件";
                        break;
                    default:
                        resultTex = "没有" + "邮件";
                        break;
                }
                searchResultText.setText(resultTex);
            } else {
                searchResultText.setVisibility(View.GONE);
            }
        } else {
            searchResultText.setVisibility(View.GONE);
        }
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Leaving edit mode clears the selection; the host is notified on every call, so listener must
     * already be set by onAttach.
     */
    public void setEditMode(boolean isEdit) {
        if (isEdit) {
            this.editMode = Edit_Mode.EDIT;
        } else {
            this.editMode = Edit_Mode.NORMAL;
            clearSelection();
        }
        listener.actionEnterEditMode();
        updateToolbar();
        adapter.notifyDataSetChanged();
    }

    /**
     * Decides which accounts and which folder the fragment shows, then starts one loader per
     * account with the account's index as loader id.
     */
    public void setSearch(boolean threadMode, LocalSearch mSearch) {
        this.threadMode = threadMode;
        this.currentSearch = mSearch;
        originalSearch = currentSearch;// Save original search for reference later on
        String[] mAccountUuids = currentSearch.getAccountUuids();

        singleAccount = false;
        // An explicit single uuid counts as single-account only when the search is not flagged as
        // all-accounts.
        if (mAccountUuids.length == 1 && !currentSearch.searchAllAccounts()) {
            singleAccount = true;
            account = accountStore.getAccount(mAccountUuids[0]);
            // An unknown account returns early, leaving the loader arrays unset and hasLoaded
            // false.
            if (account == null)
                return;

            // POP3 accounts turn off moving between folders.
            if ("POP3".equals(AccountInfoReader.decodeStoreUri(account.getStoreUri()).type)) {
                folderMove = false;
            }
        }

        // An all-accounts search expands to every account currently in the store.
        if (singleAccount) {
            accountUuids = new String[]{account.getUuid()};
        } else if (currentSearch.searchAllAccounts()) {
            Account[] accounts = accountStore.getAccounts();
            mAccountUuids = new String[accounts.length];
            for (int i = 0, len = accounts.length; i < len; i++) {
                mAccountUuids[i] = accounts[i].getUuid();
            }
            accountUuids = mAccountUuids;
        } else {
            accountUuids = mAccountUuids;
        }


        singleFolder = false;
        // Both branches mark a single folder: the only folder named by the search, or else the
        // search's main folder.
        if (singleAccount) {
            List folderIds = currentSearch.getFolderNames();
            if (folderIds.size() == 1) {
                singleFolder = true;
                folderId = (String) folderIds.get(0);
                folderInfo = getFolderInfo(folderId, account);
            } else {
                singleFolder = true;
                folderId = currentSearch.getMainFolderName();
                folderInfo = getFolderInfo(folderId, account);
            }
        }

        // Loader id i maps back to accountUuids[i] in onCreateLoader.
        int len = accountUuids.length;
        cursors = new Cursor[len];
        cursorLoaded = new boolean[len];

        LoaderManager loaderManager = getLoaderManager();
        for (int i = 0; i < len; i++) {
            cursorLoaded[i] = false;
            loaderManager.initLoader(i, null, this);
        }

        // Lets onResume and loadData proceed, and allows checkMail to run.
        hasLoaded = true;
    }

    protected Comparator<Cursor> getCursorComparator() {
        return new CursorComparator(this);
    }

    /**
     * Enabling hides the action bar and opens the keyboard on the search field; disabling clears
     * the text and restores the original search.
     */
    public void setSearchMode(boolean enabled) {
        if (enabled) {
            if (getActivity() != null)
                getActivity().getActionBar().hide();
            searchEdit.requestFocus();
            NetworkHelper.showSoftInput(getActivity());

        } else {
            if (getActivity() != null)
                getActivity().getActionBar().show();
            searchEdit.setText("");
            NetworkHelper.hideSoftInput(getActivity());
            runSearch("");
        }
        searchMode = enabled;
        if (listener != null)
            listener.actionSearchMode(searchMode);
        setSearchButtonsVisible(enabled);
        updateToolbar();
    }

    /**
     * Hands the request to the host activity with the account and current folder name; the query
     * text is not passed on.
     */
    public boolean startSearch(String query) {
        String currentFolder = folderInfo != null ? folderInfo.name : null;
        return listener.startSearch(account, currentFolder);
    }

    /**
     * Synchronizes the single folder, or every account's folder named after the first account's
     * inbox, through the fragment's messaging listener.
     */
    public void checkMail() {
        String name = folderInfo != null ? folderInfo.displayName : "";

        // Nothing happens while the one-shot auto check is pending on a single folder whose
        // display name matches the inbox title.
        if (!autoCheckPending || !singleFolder || !name.equals("收件箱")) {
            // Without a network only a toast is shown; the sync request is still made.
            if (!NetworkHelper.isNetworkAvailable(Secmail.getInstance())) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = ToastHelper.getInstance(Secmail.getInstance()).showShortToastResId(R.string.network_is_not_available);
            }

            lastUpdateTimeView.setText(getString(R.string.conversation_list_check_mail));
            lastUpdateTimeView.setVisibility(View.VISIBLE);
            if (singleFolder) {
                if (listener != null)
                    listener.fragmentDataloadStarted();
                messagingController.synchronizeMailbox(account, folderId, messagingListener, null);
                refreshing = true;
            } else {
                if (listener != null)
                    listener.fragmentDataloadStarted();
                Account[] accounts = accountStore.getAccounts();
                if (accounts != null && accounts.length > 0) {
                    // All accounts are synchronized using this one folder name.
                    folderId = accounts[0].getInboxFolderName();

                    messagingController.synchronizeMailboxes(accounts, folderId, messagingListener, null);
                }
                refreshing = true;
            }

        }
    }

    public void moveToFolder(String folderId) {
        moveSelectedTo(folderId);
    }

    public boolean isEditMode() {
        return editMode == Edit_Mode.EDIT;
    }

    /**
     * Applies the search layout first, then edit mode, then adjusts buttons for whether anything
     * is selected.
     */
    public void updateToolbar() {
        setBottomToolbarMode(searchMode);
        if (isEditMode()) {
            bottomActionBar.setVisibility(View.VISIBLE);
            bottomToolbar.setVisibility(View.GONE);
            footerStub.setVisibility(View.VISIBLE);
            footerContainer.setVisibility(View.GONE);
        }
        // Move is shown only for a single account with folder moving allowed; INVISIBLE keeps its
        // space in the layout.
        if (singleAccount && folderMove) {
            moveButton.setVisibility(View.VISIBLE);
        } else {
            moveButton.setVisibility(View.INVISIBLE);
        }
        // With no selection, "mark all" stays enabled only when the cursor has rows, while delete
        // and move are greyed out.
        if (selectedIds.size() == 0) {
            if (searchMode) {
                bottomActionBar.setVisibility(View.GONE);
            }
            markAllButton.setVisibility(View.VISIBLE);
            Cursor c = adapter.getCursor();
            if (c == null || c.getCount() == 0) {
                markAllButton.setEnabled(false);
                markAllButton.setTextColor(getResources().getColor(R.color.lightgrey));
            } else {
                markAllButton.setEnabled(true);
                markAllButton.setTextColor(getResources().getColor(R.color.newui_conversation_list_toolbar_button_color));
            }
            markButton.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setTextColor(getResources().getColor(R.color.lightgrey));
            moveButton.setEnabled(false);
            moveButton.setTextColor(getResources().getColor(R.color.lightgrey));
        } else {
            markAllButton.setVisibility(View.GONE);
            markButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
            deleteButton.setEnabled(true);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setTextColor(getResources().getColor(R.color.newui_conversation_list_toolbar_button_color));
            moveButton.setEnabled(true);
            moveButton.setTextColor(getResources().getColor(R.color.newui_conversation_list_toolbar_button_color));
        }
    }

    public MessageReference getMessageReference() {
        return activeMessageReference;
    }

    /**
     * No selection means every loaded row is deleted.
     */
    public void deleteSelected() {
        deleteMessages(selectedIds.size() == 0 ? getAllMessages() : getSelectedMessages());
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Skips the call on an empty list.
     */
    public void scrollToTop() {
        if (adapter.getCount() >= 1)
            swipeListView.setSelection(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the first loadData not to restart loaders that setSearch has just started.
        firstCreate = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();

        try {
            // The host activity must implement the listener interface; otherwise attaching fails
            // with a descriptive ClassCastException.
            listener = (NewuiConversationListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass()
                    + " must implement "
                    + NewuiConversationListFragmentListener.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pending launch intent is started once and then cleared.
        if (Secmail.pendingLaunchIntent != null) {
            startActivity(Secmail.pendingLaunchIntent);
            Secmail.pendingLaunchIntent = null;
        }
        // appContext was set in onAttach, which runs before onCreate.
        accountStore = AccountManager.getInstance(appContext);
        configHelper = AddressFormatter.getInstance(appContext);
        messagingController = MessagingController.getInstance(getActivity().getApplication());

        listHandler = new ConversationListHandler(this);

        restoreState(savedInstanceState);

        readFolderMoveArg();

        textPaint.setAntiAlias(true);
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(Color.GRAY);
    }

    /**
     * Returns null when the account for this loader id is missing; otherwise queries that
     * account's messages, threaded or not, filtered by the current search and sorted newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Setup the cursor loader
        String accountUuid = accountUuids[loaderId];
        Account account = accountStore.getAccount(accountUuid);

        if (account == null) {
            return null;
        }
        Uri uri;
        String[] projection;
        if (threadMode) {
            uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" + accountUuid + "/messages/threaded");
            projection = PROJECTION_THREADED;
        } else {
            uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" + accountUuid + "/messages");
            projection = PROJECTION_WITHOUT_THREAD_COUNT;
        }

        // The search conditions become a SQL where clause with separate bind arguments.
        StringBuilder query = new StringBuilder();
        List<String> queryArgs = new ArrayList<String>();
        SearchBuilder.buildWhereClause(account, currentSearch.getConditions(), query,
                queryArgs);

        String mQueryString = query.toString();
        String[] mQueryArgs = queryArgs.toArray(new String[0]);

        String sortOrder = getSortOrder();

        return new CursorLoader(appContext, uri, projection, mQueryString,
                mQueryArgs, sortOrder);
    }

    /**
     * Looks up views before setupListView and setSearchMode, because both use the search, toolbar
     * and button views found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.newui_fragment_conversation_list, container, false);

        searchContainer = (LinearLayout) view.findViewById(R.id.search_container);
        maskButton = (Button) view.findViewById(R.id.maskbutton);
        searchProgress = (ProgressBar) view.findViewById(R.id.search_progress_containner);

        // Search buttons
        bottomToolbar = view.findViewById(R.id.bottom_toolbar);
        searchButton = (Button) view.findViewById(R.id.button_search);
        newMailButton = (Button) view.findViewById(R.id.button_newmail);

        // Action buttons
        bottomActionBar = view.findViewById(R.id.bottom_action_bar);
        markButton = (Button) view.findViewById(R.id.button_mark);
        markAllButton = (Button) view.findViewById(R.id.button_mark_all);
        moveButton = (Button) view.findViewById(R.id.button_moveto);
        deleteButton = (Button) view.findViewById(R.id.button_delete);
        deleteAllButton = (Button) view.findViewById(R.id.button_delete_all);

        checkMailToast = (LinearLayout) view.findViewById(R.id.ll_checkmail_toast);
        checkMailToastText = (TextView) view.findViewById(R.id.tv_checkmail_toast);

        unreadCountView = (TextView) view.findViewById(R.id.unread_count);
        lastUpdateTimeView = (TextView) view.findViewById(R.id.last_updatetime);

        searchResultText = (TextView) view.findViewById(R.id.tv_search_result);

        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshList.setMode(Mode.PULL_FROM_START);
        swipeListView = (SwipeMenuListView) pullToRefreshList.getRefreshableView();
        swipeListView.setCacheColorHint(Color.argb(0, 0, 0, 0));

        pullToRefreshList.setOnRefreshListener(new RefreshListener(this));
        // Virtual folders cannot be pulled to refresh.
        if (!isRegularFolder()) {
            pullToRefreshList.setMode(Mode.DISABLED);
        }
        setupListView();


        // The host activity may already be in search mode when this view is created.
        if (((ConversationListActivity) getActivity()).isSearchMode()) {
            setSearchMode(true);
        }

        // encryption
        encryptionLayout = (LinearLayout) view.findViewById(R.id.start_mail_encryption);
        encryptionText = (TextView) view.findViewById(R.id.start_mail_encryption_text);
        encryptionCloseButton = (ImageButton) view.findViewById(R.id.start_mail_encryption_close);
        final ConversationListActivity activity = (ConversationListActivity) getActivity();
        encryptionText.setOnClickListener(new EncryptionTextClickListener(this, activity));

        encryptionCloseButton.setOnClickListener(new EncryptionCloseListener(this));
        searchButton.setOnClickListener(new SearchButtonListener(this));
        newMailButton.setOnClickListener(new NewMailButtonListener(this));
        MarkButtonListener markListener = new MarkButtonListener(this);
        markButton.setOnClickListener(markListener);
        markAllButton.setOnClickListener(markListener);
        moveButton.setOnClickListener(new MoveButtonListener(this));
        deleteButton.setOnClickListener(new DeleteButtonListener(this));
        deleteAllButton.setOnClickListener(new DeleteAllButtonListener(this));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While selecting, a tap toggles the row instead of opening it; any error while toggling
        // is printed and the tap is consumed.
        if (selectedIds.size() > 0 || editMode == Edit_Mode.EDIT) {
            // list positions are offset by one against adapter positions
            int p = position - 1;
            try {
                toggleSelection(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Outside edit mode the list position is used directly with the parent, so the header
        // offset is already included.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor != null) {
            Account account = getAccountFromCursor(cursor);
            String folderName = getFolderName(account, cursor.getLong(COLUMN_FOLDER_ID));
            long id_long = cursor.getLong(0);
            int threadCount = 0;
            if (threadMode)
                threadCount = cursor.getInt(COLUMN_THREAD_COUNT);
            // In thread mode the uid is passed as null and the thread count tells the host how
            // many messages the row holds.
            if (threadMode) {
                listener.onActionShowConversation(account, folderName, id_long, threadCount, null, position);
            } else {
                String uid = cursor.getString(1);
                listener.onActionShowConversation(account, folderName, id_long, threadCount, uid, position);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 and the header view are not consumed, so only message rows start a selection.
        if (view != headerView && position >= 1) {
            toggleSelection(position - 1);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates stop arriving, and counters are reset so notices after resuming count only new
        // results.
        paused = true;
        messagingController.removeListener(messagingListener); // This stops the updates

        // stop refresh timer
        if (timer != null) {
            timer.cancel();
        }

        messagingController.setCurrentAccountNumber(null);
        wasPaused = true;
        resetNewCounts();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timer != null) {
            timer.cancel();
        }

        // hasLoaded is set once setSearch ran in onStart; without a search the refresh indicator
        // can still start when autoRefresh is on.
        if (hasLoaded) {
            loadData();
        } else if (autoRefresh && !checkStarted) {
            if (singleFolder) {
                checkStarted = true;
                pullToRefreshList.setRefreshing();
            }
        }

        // Re-applies any text left in the search field, which restarts the loaders in search mode.
        String query = searchEdit.getText().toString();
        updateSearchQuery(query);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection and search mode for restoreState in onCreate.
        saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // cancel refresh timer
        if (timer != null) {
            timer.cancel();
        }

        // Runs on every start, so the arguments are read again and setSearch re-runs; initLoader
        // then reuses loaders that already exist.
        Bundle bundle = getArguments();
        String folderName = bundle.getString(ARG_FOLDER_NAME);
        setFolderName(folderName);
        boolean threadMode = bundle.getBoolean(ARG_THREAD_MODE);
        LocalSearch mSearch = (LocalSearch) bundle.getParcelable(ARG_SEARCH);
        if (mSearch != null)
            setSearch(threadMode, mSearch);
    }

    /**
     * Implemented by the hosting activity; the fragment reports loads, mode changes and the
     * actions that need the activity.
     */
    public interface NewuiConversationListFragmentListener {
        void fragmentDataloadStarted();

        void fragmentDataloadfinished();

        void actionEnterEditMode();

        void actionNewMail();

        void actionSearchMode(boolean searchMode);

        void actionShowFolderMoveDialog(Account account);

        void setMessageListTitle(String title);

        /**
         * uid is null in thread mode; position is the list position including the header.
         */
        void onActionShowConversation(Account account, String folderName, long threadId, int threadCount,
                                      String uid, int position);

        boolean startSearch(Account account, String folderName);
    }

    enum Edit_Mode {
        /**
         * EDIT is active while rows are being selected; NORMAL clears the selection.
         */
        NORMAL, EDIT
    }

    /** Which fields a search looks at. */
    enum Search_Condition {
        /**
         * ALL combines sender, subject and message contents in buildSearch; each other value
         * searches one field.
         */
        ALL, SENDER, SUBJECT, MESSAGE_CONTENT
    }
}
