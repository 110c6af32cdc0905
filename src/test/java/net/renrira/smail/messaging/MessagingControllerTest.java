/*
 * Drives MessagingController against GreenMail IMAP, POP3 and SMTP servers, and checks results
 * both in the local store and through a separate IMAP login. Controller work runs in the
 * background. So each test waits on a Recorder latch that the controller's callbacks release,
 * polls the server with waitFor until it shows the expected state, or waits for a barrier task
 * queued after pending commands. Accounts are built per test from a scheme, port and password,
 * with the transport on the GreenMail SMTP port. Also covers a Sent copy after sending, the
 * notification for a refused login and retrying pending commands.
 */
package net.renrira.smail.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.store.LocalFolder;

/**
 * The controller against GreenMail on loopback: sync, flags, move, delete and send reach the
 * server; a refused login reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser alice;
    private MessagingController controller;

    /** Waits for the end of a sync or a send. */
    static class Recorder extends MessageCallback {
        /**
         * One latch of count 1 is shared by all end callbacks, so whichever of finished, failed or
         * send-completed comes first releases await. A Recorder serves one operation only.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Callbacks arrive on controller threads while the test thread reads, hence a thread-safe
         * list and a volatile failure message.
         */
        final List<MailMessage> newMessages = new CopyOnWriteArrayList<MailMessage>();
        volatile String failure;

        @Override
        public void synchronizeMailboxNewMessage(Account account, String folder, MailMessage message) {
            newMessages.add(message);
        }

        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int total, int numNew) {
            done.countDown();
        }

        @Override
        public void synchronizeMailboxFailed(Account account, String folder, String message) {
            failure = message;
            done.countDown();
        }

        @Override
        public void sendPendingMessagesCompleted(Account account) {
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // Fails the test if no end callback fires within 20 seconds, and returns the recorder
            // so calls can chain.
            assertTrue("no answer from the controller", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        alice = greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.setUser("bob@example.com", "bob", "secret");
        controller = MessagingController.getInstance(context);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Account account(String scheme, int port, String password) {
        Account account = AccountManager.getInstance(context).newAccount();
        account.setEmail("alice@example.com");
        account.setStoreUri(scheme + "://alice:" + password + "@127.0.0.1:" + port);
        // The store and transport URIs use the same password, so a wrong password also breaks
        // sending.
        account.setTransportUri("smtp://alice:" + password + ":PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        return account;
    }

    private void deliver(String subject) throws Exception {
        alice.deliver(GreenMailUtil.createTextEmail("alice@example.com", "bob@example.com", subject, "Hello",
                greenMail.getSmtp().getServerSetup()));
    }

    /**
     * Starts a sync of one folder and blocks until the recorder sees it finish or fail.
     */
    private Recorder sync(Account account, String folder) throws InterruptedException {
        Recorder recorder = new Recorder();
        controller.synchronizeMailbox(account, folder, recorder, null);
        return recorder.await();
    }

    /** Subject to flags of the messages in a server folder, seen over a separate IMAP login. */
    private Map<String, Flags> onServer(String user, String folderName) throws Exception {
        // A plain jakarta.mail IMAP session, apart from the app's own mail code, so the check sees
        // what the server itself holds.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), user, "secret");
        try {
            // Keyed by subject, so two messages with the same subject collapse into one entry. A
            // folder that does not exist yields an empty map rather than an error.
            Map<String, Flags> messages = new HashMap<String, Flags>();
            Folder folder = store.getFolder(folderName);
            if (folder.exists()) {
                folder.open(Folder.READ_ONLY);
                for (Message message : folder.getMessages()) {
                    messages.put(message.getSubject(), message.getFlags());
                }
                folder.close(false);
            }
            return messages;
        } finally {
            store.close();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 seconds and fails the test at the deadline. An exception
        // from the condition ends the wait unless the condition catches it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("the server did not follow", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static MailMessage find(List<MailMessage> messages, String subject) {
        for (MailMessage message : messages) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        // Throws rather than returning null, so a missing subject fails at the lookup itself.
        throw new AssertionError("no message " + subject);
    }

    @Test
    public void imapSyncThenFlagMoveAndDeleteReachTheServer() throws Exception {
        deliver("One");
        deliver("Two");
        Account account = account("imap", greenMail.getImap().getPort(), "secret");
        Recorder first = sync(account, "INBOX");
        assertNull(first.failure);
        // Both messages are new on the first sync and marked X_DOWNLOADED_FULL. A second sync of
        // the unchanged folder must report none.
        assertEquals(2, first.newMessages.size());
        assertTrue(first.newMessages.get(0).isSet(Flag.X_DOWNLOADED_FULL));
        assertEquals(0, sync(account, "INBOX").newMessages.size());

        MailMessage one = find(first.newMessages, "One");
        MailMessage two = find(first.newMessages, "Two");
        // setFlag takes local message ids. The server change comes later, hence the polling.
        controller.setFlag(account, Collections.singletonList(one.getId()), Flag.FLAGGED, true);
        waitFor(() -> onServer("alice", "INBOX").get("One").contains(Flags.Flag.FLAGGED));

        // Archive is not created beforehand. After the move, the server must show the message in
        // Archive and no longer in INBOX.
        controller.moveMessages(account, "INBOX", Collections.singletonList(two), "Archive", null);
        waitFor(() -> onServer("alice", "Archive").containsKey("Two") && !onServer("alice", "INBOX").containsKey("Two"));

        // Deleting must move the message to the server's Trash and leave both the server INBOX and
        // the local INBOX empty.
        controller.deleteMessages(Collections.singletonList(one), null);
        waitFor(() -> onServer("alice", "Trash").containsKey("One") && onServer("alice", "INBOX").isEmpty());
        LocalFolder trash = account.getLocalStore().getFolder("Trash");
        assertEquals(0, account.getLocalStore().getFolder("INBOX").getMessageCount());
        // The local copies took the uids the server gave them, so nothing comes in twice.
        assertEquals(0, sync(account, "Trash").newMessages.size());
        assertEquals(1, trash.getMessageCount());
        assertEquals(0, sync(account, "Archive").newMessages.size());
        assertEquals(1, account.getLocalStore().getFolder("Archive").getMessageCount());
    }

    @Test
    public void pop3InboxIsSyncedOnceAndDeletedOnTheServerWhenTheAccountSaysSo() throws Exception {
        deliver("Via POP3");
        Account account = account("pop3", greenMail.getPop3().getPort(), "secret");
        // With this delete policy, deleting the message locally must also remove it from the POP3
        // mailbox, as checked below.
        account.setDeletePolicy(2);
        Recorder first = sync(account, "INBOX");
        assertEquals(1, first.newMessages.size());
        MailMessage message = first.newMessages.get(0);
        assertEquals("Via POP3", message.getSubject());
        // A second POP3 sync must not fetch the same message again.
        assertEquals(0, sync(account, "INBOX").newMessages.size());

        controller.deleteMessages(Collections.singletonList(message), null);
        // The POP3 session may expunge while the IMAP check reads the folder; then look again.
        waitFor(() -> {
            try {
                return onServer("alice", "INBOX").isEmpty();
            } catch (jakarta.mail.MessagingException e) {
                return false;
            }
        });
        // The trash of a POP3 account is local only.
        assertEquals(1, account.getLocalStore().getFolder("Trash").getMessageCount());
        assertTrue(onServer("alice", "Trash").isEmpty());
    }

    @Test
    public void sentMailGoesOutBySmtpAndLandsInSent() throws Exception {
        Account account = account("imap", greenMail.getImap().getPort(), "secret");
        String raw = "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Hello Bob\r\n\r\nHi Bob\r\n";
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        Recorder sent = new Recorder();
        // sendPendingMessagesCompleted releases the recorder; by then the outbox must be empty and
        // a local Sent copy must exist. The copy in the server's Sent folder may arrive later,
        // hence waitFor.
        controller.sendMessage(account, message, sent);
        sent.await();

        assertTrue(onServer("bob", "INBOX").containsKey("Hello Bob"));
        assertEquals(0, account.getLocalStore().getFolder(account.getOutboxFolderName()).getMessageCount());
        assertEquals(1, account.getLocalStore().getFolder("Sent").getMessageCount());
        waitFor(() -> onServer("alice", "Sent").containsKey("Hello Bob"));
    }

    @Test
    public void aWrongPasswordIsReportedToTheListenerAndNotified() throws Exception {
        deliver("Hidden");
        Account account = account("imap", greenMail.getImap().getPort(), "wrong");
        Recorder sync = sync(account, "INBOX");
        // The failed login must reach synchronizeMailboxFailed, deliver no messages and post
        // exactly one notification.
        assertNotNull(sync.failure);
        assertEquals(0, sync.newMessages.size());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // prepareCheck for the incoming server must clear that notification.
        controller.prepareCheck(context, account, net.renrira.smail.activity.setup.ServerType.INCOMING);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    private void runPending(Account account) throws InterruptedException {
        // processPendingCommands runs in the background. A barrier task queued after it releases a
        // latch, and the test waits up to 20 seconds for it, so the queue is inspected after the
        // run.
        controller.processPendingCommands(account);
        CountDownLatch done = new CountDownLatch(1);
        controller.putBackground("barrier", null, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private void queueSeen(Account account, String folder, String uid) throws Exception {
        net.renrira.smail.mail.store.SyncCommand command = new net.renrira.smail.mail.store.SyncCommand();
        // A set-flag command carries the folder, the flag name, the value and then the uid.
        command.command = MessagingController.PENDING_COMMAND_SET_FLAG;
        command.arguments = new String[] { folder, "SEEN", "true", uid };
        controller.queuePendingCommand(account, command);
    }

    @Test
    public void aPendingCommandStaysQueuedOnlyWhileTheServerRefuses() throws Exception {
        deliver("Queued");
        Account account = account("imap", greenMail.getImap().getPort(), "secret");
        String uid = sync(account, "INBOX").newMessages.get(0).getUid();
        String goodUri = account.getStoreUri();

        // With the wrong password the server refuses the login, so the command must stay queued
        // for a later run.
        account.setStoreUri(goodUri.replace(":secret@", ":wrong@"));
        queueSeen(account, "INBOX", uid);
        runPending(account);
        assertEquals(1, account.getLocalStore().getPendingCommands().size());

        account.setStoreUri(goodUri);
        // This command names a folder that does not exist. With the good password restored, the
        // run must empty the queue: the first command is applied on the server and the second is
        // not kept.
        queueSeen(account, "Nowhere", uid);
        runPending(account);
        assertTrue(account.getLocalStore().getPendingCommands().isEmpty());
        assertTrue(onServer("alice", "INBOX").get("Queued").contains(Flags.Flag.SEEN));
    }
}
