package net.renrira.smail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.search.LocalSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MailMessage message(String uid, Flag... flags) throws Exception {
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(("Subject: " + uid + "\r\n\r\nHi\r\n")
                .getBytes(StandardCharsets.UTF_8)));
        message.setUid(uid);
        for (Flag flag : flags) {
            message.setFlag(flag, true);
        }
        return message;
    }

    /** Lets the background loads and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsFoldersAndCountsRefreshesAndOpensAFolder() throws Exception {
        AccountManager manager = AccountManager.getInstance(context);
        Account account = manager.newAccount();
        account.setEmail("alice@example.com");
        // Nothing listens there: the server refresh fails and the local folders are reported.
        account.setStoreUri("imap://alice:secret@127.0.0.1:1");
        account.setTransportUri("smtp://alice:secret@127.0.0.1:1");
        account.save(manager);
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.create(FolderType.HOLDS_MESSAGES);
        inbox.appendMessages(new MailMessage[] { message("1"), message("2"), message("3", Flag.SEEN, Flag.FLAGGED) });

        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        waitFor(() -> activity.allInboxUnreadView.getVisibility() == View.VISIBLE);
        assertEquals("2", activity.allInboxUnreadView.getText().toString());
        assertEquals("2", activity.unreadUnreadView.getText().toString());
        assertEquals("1", activity.starUnreadView.getText().toString());
        ListView list = activity.listView;
        assertEquals(2, activity.accountAdapter.getCount());
        assertEquals("alice@example.com", text(activity.accountAdapter.getView(0, null, list), R.id.name_view));
        View inboxRow = activity.accountAdapter.getView(1, null, list);
        assertEquals(context.getString(R.string.special_mailbox_name_inbox), text(inboxRow, R.id.name_view));
        assertEquals("2", text(inboxRow, R.id.unread_view));

        // The first load is followed by a refresh, which brings the new message's count.
        inbox.appendMessages(new MailMessage[] { message("4") });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> "3".equals(activity.allInboxUnreadView.getText().toString()));

        // List position 2: the header row of the unified views comes first.
        list.performItemClick(inboxRow, 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("INBOX", started.getStringExtra(ConversationListActivity.EXTRA_FOLDER_NAME));
        LocalSearch search = started.getParcelableExtra(ConversationListActivity.EXTRA_SEARCH);
        assertArrayEquals(new String[] { account.getUuid() }, search.getAccountUuids());
        assertEquals(Collections.singletonList("INBOX"), search.getFolderNames());
    }

    /** The count of rows the list that home starts for this intent shows. */
    private static int listed(Intent intent) throws InterruptedException {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
        int[] count = { -1 };
        waitFor(() -> (count[0] = list.listFragment.adapter.getCount()) > 0);
        return count[0];
    }

    @Test
    public void unifiedEntriesOpenAllInboxesUnreadAndStarred() throws Exception {
        AccountManager manager = AccountManager.getInstance(context);
        for (String name : new String[] { "alice", "bob" }) {
            Account account = manager.newAccount();
            account.setEmail(name + "@example.com");
            account.setStoreUri("imap://" + name + ":secret@127.0.0.1:1");
            account.setTransportUri("smtp://" + name + ":secret@127.0.0.1:1");
            account.save(manager);
            LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
            inbox.create(FolderType.HOLDS_MESSAGES);
            inbox.appendMessages(new MailMessage[] { message("1"), message("2", Flag.SEEN, Flag.FLAGGED) });
        }
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        waitFor(() -> "2".equals(activity.allInboxUnreadView.getText().toString()));

        int[] ids = { R.id.all_mail, R.id.unread_mail, R.id.star_mail };
        int[] counts = { 4, 2, 2 };
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(counts[i], listed(shadowOf(activity).getNextStartedActivity()));
        }
    }

    @Test
    public void withoutAccountsHomeHandsOverToTheLogin() {
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).create().get();
        assertEquals(AccountSetupLogin.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
