/*
 * Exercises the local message store under Robolectric: messages parsed from raw MIME text are
 * appended to a freshly created INBOX, then read back through the content provider and through
 * LocalFolder directly. Provider queries use where clauses built from LocalSearch conditions. Each
 * test gets a new account whose INBOX setUp creates. Threading, flag and sender filters,
 * attachment metadata, unread counting, errors for unknown folders and the order of the
 * pending-command queue are all checked.
 */
package net.renrira.smail.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchBuilder;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchOperator;
import net.renrira.smail.search.SearchSpecification.SearchCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /** The list's projection (ConversationListFragment's threaded one). */
    private static final String[] PROJECTION = { "id", "uid", "internal_date", "subject", "date", "sender_list",
            "to_list", "cc_list", "read", "flagged", "answered", "forwarded", "attachment_count", "folder_id",
            "preview", "name", "account_uuid", "flags", "thread_count" };

    private final Context context = RuntimeEnvironment.getApplication();
    private Account account;
    private LocalFolder inbox;

    @Before
    public void setUp() throws Exception {
        account = AccountManager.getInstance(context).newAccount();
        inbox = account.getLocalStore().getFolder("INBOX");
        // The folder must exist in the store before appendMessages or getMessage can use it; the
        // unknown-folder test shows that reads on an uncreated folder throw.
        inbox.create(FolderType.HOLDS_MESSAGES);
    }

    /**
     * Parses raw RFC 822 text, encoded as UTF-8, into a message, then gives it the server uid and
     * any flags. The flags are set on the object before it is appended, so the store receives them
     * together with the message.
     */
    private static MimeMessage message(String uid, String raw, Flag... flags) throws Exception {
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
        message.setUid(uid);
        for (Flag flag : flags) {
            message.setFlag(flag, true);
        }
        return message;
    }

    /**
     * Turns the search conditions into a SQL where clause with ? placeholders plus a matching
     * argument list, then queries the provider URI for this account with the given path suffix.
     * Rows come newest date first, with id as tie-breaker. The caller must close the returned
     * cursor.
     */
    private Cursor query(String path, LocalSearch search) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        SearchBuilder.buildWhereClause(account, search.getConditions(), where, args);
        Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" + account.getUuid() + path);
        return context.getContentResolver().query(uri, PROJECTION, where.toString(), args.toArray(new String[0]),
                "date DESC, id DESC");
    }

    /**
     * Returns only the row count, and closes the cursor even if getCount throws.
     */
    private int count(String path, LocalSearch search) {
        Cursor cursor = query(path, search);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void storedMessagesComeBackThroughTheProviderAsThreads() throws Exception {
        inbox.appendMessages(new MailMessage[] {
                message("1", "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Report\r\n"
                        + "Message-ID: <report@example.com>\r\nDate: Mon, 1 Jun 2020 10:00:00 +0000\r\n"
                        + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                        + "--b1\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nFigures attached.\r\n"
                        + "--b1\r\nContent-Type: application/pdf; name=\"r.pdf\"\r\n"
                        + "Content-Disposition: attachment; filename=\"r.pdf\"\r\n"
                        + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQ=\r\n--b1--\r\n",
                        Flag.SEEN, Flag.FLAGGED),
                message("2", "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Re: Report\r\n"
                        + "Message-ID: <reply@example.com>\r\nIn-Reply-To: <report@example.com>\r\n"
                        + "Date: Tue, 2 Jun 2020 10:00:00 +0000\r\n\r\nThanks!\r\n"),
                message("3", "From: carol@example.com\r\nSubject: Lunch\r\n"
                        + "Date: Wed, 3 Jun 2020 10:00:00 +0000\r\n\r\nNoon?\r\n") });

        // The reply names the report's Message-ID in In-Reply-To, so those two form one thread;
        // the lunch message has no links and stands alone.
        LocalSearch inboxSearch = new LocalSearch("INBOX");
        inboxSearch.addAccountUuid(account.getUuid());
        inboxSearch.addAllowedFolder("INBOX");
        Cursor threads = query("/messages/threaded", inboxSearch);
        // Two rows are expected. The later-dated lunch message sorts first under date DESC, then
        // the report thread, whose row carries the subject of its reply and a thread_count of 2.
        assertEquals(2, threads.getCount());
        threads.moveToFirst();
        assertEquals("Lunch", threads.getString(3));
        threads.moveToNext();
        assertEquals("Re: Report", threads.getString(3));
        assertEquals(2, threads.getInt(18));
        // The thread row's id is used as the root in the per-thread URI below, which must list
        // both messages.
        long root = threads.getLong(0);
        threads.close();

        Cursor thread = context.getContentResolver().query(Uri.withAppendedPath(EmailProvider.CONTENT_URI,
                "account/" + account.getUuid() + "/thread/" + root), PROJECTION, null, null, "date DESC, id DESC");
        assertEquals(2, thread.getCount());
        thread.close();

        LocalSearch starred = new LocalSearch("star_folder");
        starred.addAccountUuid(account.getUuid());
        // Both conditions are ANDed, and only message 1 is both flagged and from the matching
        // sender, so exactly one row is expected.
        starred.and(SearchField.FLAGGED, "1", SearchOperator.EQUALS);
        starred.and(new SearchCondition(SearchField.SENDER, SearchOperator.CONTAINS, "alice"));
        Cursor flagged = query("/messages", starred);
        assertEquals(1, flagged.getCount());
        flagged.moveToFirst();
        assertEquals("1", flagged.getString(1));
        // read is 1 because SEEN was set at append, and attachment_count is 1 for the PDF part.
        // The preview comes from the text/plain part, and name holds the folder name.
        assertEquals(1, flagged.getInt(8));
        assertEquals(1, flagged.getInt(12));
        assertEquals("Figures attached.", flagged.getString(14));
        assertEquals("INBOX", flagged.getString(15));
        assertEquals(account.getUuid(), flagged.getString(16));
        assertTrue(flagged.getString(17).contains("FLAGGED"));
        flagged.close();

        LocalMessage report = inbox.getMessage("1");
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        // A BODY fetch loads the stored parts so headers and the multipart body can be read back.
        // Part 1 is the attachment, after the text part at 0.
        inbox.fetch(new MailMessage[] { report }, fp, null);
        assertEquals("<report@example.com>", report.getFirstHeader("Message-ID"));
        AttachmentPart attachment = (AttachmentPart) ((Multipart) report.getBody()).getBodyPart(1);
        // The store records the attachment's size as a size parameter in its Content-Disposition.
        assertTrue(attachment.getDisposition().contains("size=8"));

        LocalSearch unread = new LocalSearch("unread_folder");
        unread.addAccountUuid(account.getUuid());
        // NOT_EQUALS on read matches messages 2 and 3, the two appended without SEEN. Setting SEEN
        // on message 3 through LocalFolder drops the count to 1, and the folder's own unread
        // counter must agree.
        unread.and(SearchField.READ, "1", SearchOperator.NOT_EQUALS);
        assertEquals(2, count("/messages", unread));
        inbox.getMessage("3").setFlag(Flag.SEEN, true);
        assertEquals(1, count("/messages", unread));
        assertEquals(1, inbox.getUnreadMessageCount());
    }

    @Test
    public void unknownFoldersAndMessagesAreReportedToCallers() throws Exception {
        // Checks the three ways a missing item is reported. An uncreated folder and an unknown
        // folder id throw MessagingException, while an unknown uid in an existing folder yields
        // null.
        LocalStore store = account.getLocalStore();
        try {
            store.getFolder("Nowhere").getMessage("1");
            fail("a folder that was never created cannot be read");
        } catch (MessagingException expected) {
        }
        try {
            store.getFolderById(4711);
            fail("no folder has that id");
        } catch (MessagingException expected) {
        }
        assertNull(inbox.getMessage("missing"));
    }

    @Test
    public void aReplyStoredBeforeItsParentJoinsTheParentsThread() throws Exception {
        // The reply is stored alone first, while its parent is absent. The parent arrives later,
        // together with a message that lists both ids in References, and all three must be
        // gathered into the same thread.
        inbox.appendMessages(new MailMessage[] { message("2", "From: bob@example.com\r\nSubject: Re: Plan\r\n"
                + "Message-ID: <reply@example.com>\r\nIn-Reply-To: <plan@example.com>\r\n"
                + "Date: Tue, 2 Jun 2020 10:00:00 +0000\r\n\r\nOk\r\n") });
        inbox.appendMessages(new MailMessage[] { message("1", "From: alice@example.com\r\nSubject: Plan\r\n"
                + "Message-ID: <plan@example.com>\r\nDate: Mon, 1 Jun 2020 10:00:00 +0000\r\n\r\nPlan\r\n"),
                message("3", "From: carol@example.com\r\nSubject: Re: Re: Plan\r\n"
                        + "References: <plan@example.com> <reply@example.com>\r\n"
                        + "Date: Wed, 3 Jun 2020 10:00:00 +0000\r\n\r\nMe too\r\n") });

        LocalSearch search = new LocalSearch("INBOX");
        search.addAccountUuid(account.getUuid());
        search.addAllowedFolder("INBOX");
        Cursor threads = query("/messages/threaded", search);
        try {
            // One thread row must hold all three messages, whatever order they arrived in.
            assertEquals(1, threads.getCount());
            threads.moveToFirst();
            assertEquals(3, threads.getInt(18));
        } finally {
            threads.close();
        }
    }

    @Test
    public void pendingCommandsComeBackInOrderUntilRemoved() throws Exception {
        LocalStore store = account.getLocalStore();
        // Argument arrays of lengths 5, 3 and 0, including an empty string, check that the store
        // keeps each element and the empty array intact. Each command name encodes its argument
        // count, giving c5, c3 and c0.
        String[][] arguments = { { "INBOX", "SEEN", "true", "7", "8" }, { "Trash", "", "x" }, {} };
        for (String[] args : arguments) {
            SyncCommand command = new SyncCommand();
            command.command = "c" + args.length;
            command.arguments = args;
            store.addPendingCommand(command);
        }
        List<SyncCommand> queued = store.getPendingCommands();
        assertEquals(3, queued.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("c" + arguments[i].length, queued.get(i).command);
            assertEquals(Arrays.asList(arguments[i]), Arrays.asList(queued.get(i).arguments));
        }
        // Removing the middle command, c3, must leave the other two in their original insertion
        // order.
        store.removePendingCommand(queued.get(1));
        queued = store.getPendingCommands();
        assertEquals(2, queued.size());
        assertEquals("c5", queued.get(0).command);
        assertEquals("c0", queued.get(1).command);
    }
}
