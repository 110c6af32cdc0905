package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.fragment.ConversationListFragment;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.view.pulltorefresh.PullToRefreshListView;

/**
 * A folder's list against GreenMail on loopback: refresh, search, star / move / delete of a
 * selected message, and a thread's own list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser alice;
    private Account account;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        alice = greenMail.setUser("alice@example.com", "alice", "secret");
        AccountManager manager = AccountManager.getInstance(context);
        account = manager.newAccount();
        account.setEmail("alice@example.com");
        account.setStoreUri("imap://alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(manager);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void deliver(String subject) {
        alice.deliver(GreenMailUtil.createTextEmail("alice@example.com", "bob@example.com", subject, "Hello",
                greenMail.getSmtp().getServerSetup()));
    }

    /** Lets the background work and the main looper (and its clock) run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    /** The inbox as the home screen opens it. */
    private ActivityController<ConversationListActivity> inbox() {
        LocalSearch search = new LocalSearch("INBOX");
        search.addAccountUuid(account.getUuid());
        search.addAllowedFolder("INBOX");
        Intent intent = ConversationListActivity.createIntent(context, account.getUuid(), true, "INBOX",
                "收件箱", search);
        return Robolectric.buildActivity(ConversationListActivity.class, intent).setup();
    }

    private ConversationListActivity openInbox() {
        return inbox().get();
    }

    /** Pulls the list down and waits until the check has ended and the indicator is gone. */
    private static void refresh(ConversationListActivity activity) throws Exception {
        // an earlier refresh's indicator stays for at least two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((PullToRefreshListView) activity.findViewById(R.id.list)).setRefreshing();
        View progress = activity.findViewById(R.id.pull_to_refresh_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static List<String> subjects(ConversationListFragment fragment) {
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            subjects.add(((Cursor) fragment.adapter.getItem(i)).getString(3));
        }
        return subjects;
    }

    /** Subject to flags of the messages in a server folder, seen over a separate IMAP login. */
    private List<String> onServer(String folderName, Flags.Flag flag) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
        try {
            List<String> subjects = new ArrayList<String>();
            Folder folder = store.getFolder(folderName);
            if (folder.exists()) {
                folder.open(Folder.READ_ONLY);
                for (Message message : folder.getMessages()) {
                    if (flag == null || message.getFlags().contains(flag)) {
                        subjects.add(message.getSubject());
                    }
                }
                folder.close(false);
            }
            return subjects;
        } finally {
            store.close();
        }
    }

    /** Long-presses the row with that subject, which selects it. */
    private static void select(ConversationListFragment fragment, String subject) {
        int position = subjects(fragment).indexOf(subject);
        // list positions count the pull-to-refresh header
        fragment.onItemLongClick(fragment.swipeListView, fragment.swipeListView, position + 1, 0);
    }

    private static void clickDialogItem(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemList);
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderListsItsMessagesLoadsMoreAndRefreshBringsNewMail() throws Exception {
        deliver("First");
        Thread.sleep(1100); // the server dates in seconds
        deliver("Second");
        // the first check brings only the newest message
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.create(FolderType.HOLDS_MESSAGES);
        inbox.setVisibleLimit(1);
        ConversationListActivity activity = openInbox();
        ConversationListFragment fragment = activity.listFragment;
        refresh(activity);
        waitFor(() -> fragment.adapter.getCount() == 1);

        activity.findViewById(R.id.ll_footer).performClick();
        waitFor(() -> fragment.adapter.getCount() == 2);
        assertEquals(Arrays.asList("Second", "First"), subjects(fragment));
        TextView notice = (TextView) activity.findViewById(R.id.tv_checkmail_toast);
        waitFor(() -> "加载出1封更多邮件".equals(notice.getText().toString()));

        deliver("Third");
        refresh(activity);
        waitFor(() -> fragment.adapter.getCount() == 3);
        assertEquals("Third", subjects(fragment).get(0));
        assertEquals("有1封新未读邮件", notice.getText().toString());
        // the syncs left the mail unread, on the server and in the list's label
        TextView unread = (TextView) activity.findViewById(R.id.unread_count);
        waitFor(() -> "3封未读".equals(unread.getText().toString()));
        assertEquals(new ArrayList<String>(), onServer("INBOX", Flags.Flag.SEEN));
    }

    @Test
    public void leavingTheListDuringARefreshKeepsTheAppRunning() throws Exception {
        deliver("Late");
        ActivityController<ConversationListActivity> controller = inbox();
        ((PullToRefreshListView) controller.get().findViewById(R.id.list)).setRefreshing();
        controller.pause().stop().destroy();
        waitFor(() -> account.getLocalStore().getFolder("INBOX").getMessageCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void refreshWithTheServerDownKeepsTheStoredList() throws Exception {
        deliver("Kept");
        ConversationListActivity activity = openInbox();
        refresh(activity);
        waitFor(() -> activity.listFragment.adapter.getCount() == 1);

        greenMail.stop();
        refresh(activity);
        assertEquals(1, activity.listFragment.adapter.getCount());
    }

    @Test
    public void searchNarrowsTheListAndAnEmptySearchRestoresIt() throws Exception {
        deliver("Report one");
        deliver("Lunch");
        deliver("Report two");
        ConversationListActivity activity = openInbox();
        ConversationListFragment fragment = activity.listFragment;
        refresh(activity);
        waitFor(() -> fragment.adapter.getCount() == 3);

        activity.findViewById(R.id.button_search).performClick();
        assertTrue(activity.isSearchMode());
        EditText query = (EditText) activity.findViewById(R.id.search_edit);
        query.setText("Report");
        waitFor(() -> fragment.adapter.getCount() == 2);
        assertFalse(subjects(fragment).contains("Lunch"));

        query.setText("nothing like this");
        waitFor(() -> fragment.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_search_result).getVisibility());

        // an empty query goes back to the folder's own list
        activity.findViewById(R.id.search_delete).performClick();
        waitFor(() -> fragment.adapter.getCount() == 3);
    }

    @Test
    public void selectedMessagesAreStarredMovedAndDeletedOnTheServer() throws Exception {
        deliver("Keep");
        deliver("Star and move");
        deliver("Delete me");
        account.getLocalStore().getFolder("Archive").create(FolderType.HOLDS_MESSAGES);
        ConversationListActivity activity = openInbox();
        ConversationListFragment fragment = activity.listFragment;
        refresh(activity);
        waitFor(() -> fragment.adapter.getCount() == 3);

        select(fragment, "Star and move");
        assertTrue(fragment.isEditMode());
        activity.findViewById(R.id.button_mark).performClick();
        clickDialogItem("添加星标");
        waitFor(() -> onServer("INBOX", Flags.Flag.FLAGGED).contains("Star and move"));

        activity.findViewById(R.id.button_moveto).performClick();
        clickDialogItem("Archive");
        waitFor(() -> onServer("Archive", Flags.Flag.FLAGGED).contains("Star and move")
                && !onServer("INBOX", null).contains("Star and move"));
        waitFor(() -> fragment.adapter.getCount() == 2);

        select(fragment, "Delete me");
        activity.findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> onServer("Trash", null).contains("Delete me") && onServer("INBOX", null).size() == 1);
        waitFor(() -> fragment.adapter.getCount() == 1);
    }

    private void deliverRaw(String headers) {
        alice.deliver(GreenMailUtil.newMimeMessage(headers + "\r\n\r\nHi\r\n"));
    }

    @Test
    public void threadOpensItsListInEmailSubjectActivityAndASwipeDeletes() throws Exception {
        deliverRaw("Subject: Plan\r\nMessage-ID: <plan@example.com>\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000");
        deliverRaw("Subject: Re: Plan\r\nIn-Reply-To: <plan@example.com>\r\nDate: Mon, 1 Jan 2024 11:00:00 +0000");
        // opening the inbox checks it
        ConversationListActivity lists = openInbox();
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        waitFor(() -> inbox.getMessageCount() == 2);
        Cursor threads = context.getContentResolver().query(Uri.withAppendedPath(EmailProvider.CONTENT_URI,
                "account/" + account.getUuid() + "/messages/threaded"), new String[] { "id", "thread_count" },
                null, null, null);
        assertTrue(threads.moveToFirst());
        assertEquals(2, threads.getInt(1));

        lists.onActionShowConversation(account, "INBOX", threads.getLong(0), 2, null, 1);
        Intent started = shadowOf(lists).getNextStartedActivity();
        assertEquals(EmailSubjectActivity.class.getName(), started.getComponent().getClassName());

        EmailSubjectActivity activity = Robolectric.buildActivity(EmailSubjectActivity.class, started).setup().get();
        assertEquals(2, activity.messageAdapter.getCount());
        assertEquals("Re: Plan", ((Cursor) activity.messageAdapter.getItem(0)).getString(3));
        // a tap on the older row opens the reader on it
        activity.onItemClick(activity.messageListView, null, 1 + activity.messageListView.getHeaderViewsCount(), 0);
        MessageListBySubject reader = Robolectric.buildActivity(MessageListBySubject.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("2/2", reader.getTitle().toString());
        waitFor(() -> reader.getMessageView().getMessage() != null
                && "Plan".equals(reader.getMessageView().getMessage().getSubject()));

        // swipe the newest row to the left, then press its delete button
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) activity.messageListView.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.messageListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
        activity.messageListView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        activity.messageListView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.messageListView.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
        waitFor(() -> inbox.getMessageCount() == 1);
        waitFor(() -> activity.messageAdapter.getCount() == 1);
    }
}
