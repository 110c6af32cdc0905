/*
 * Exercises the Exchange ActiveSync path end to end against a loopback ActiveSyncServer stub that
 * checks user "alice" with password "secret". One test feeds a hand-built WBXML FolderSync reply
 * to the parser. The others build an account whose store and transport URIs point at the stub and
 * drive it through MessagingController. Controller work runs on another thread, so results are
 * awaited through Recorder's latch or by polling server state. A fresh server is created before
 * each test and stopped after it.
 */
package net.renrira.smail.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.eas.parser.FolderSyncParser;
import net.renrira.smail.eas.parser.WbxmlSerializer;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.store.AttachmentPart;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.stubs.ActiveSyncServer;

/**
 * The Exchange store: the WBXML codec with the FolderSync parser, and the store, its folders and
 * transport against the ActiveSync stand-in on loopback, driven through the MessagingController.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeStoreTest {
    /**
     * Robolectric's application context, used by AccountManager, the controller and the FolderSync
     * parser alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Recreated in setUp and stopped in tearDown, so each test gets its own port, folders, items
     * and command log.
     */
    private ActiveSyncServer server;
    private MessagingController controller;

    /** Waits for the end of a sync, a send or an attachment load. */
    static class Recorder extends MessageCallback {
        /**
         * The count is one, so the first finished or failed callback releases await and later
         * callbacks change nothing; a Recorder is good for one operation only, because the latch
         * cannot be reset.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Filled on the controller's thread and read only after await returns; the latch release
         * orders those writes before the reads.
         */
        final List<MailMessage> newMessages = new ArrayList<MailMessage>();
        /**
         * Volatile because the callback thread writes it and the test thread reads it; null means
         * no failure was reported.
         */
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
            // The reason is stored before countDown, so a thread released by the latch already
            // sees it.
            failure = message;
            done.countDown();
        }

        @Override
        public void sendPendingMessagesCompleted(Account account) {
            done.countDown();
        }

        @Override
        public void loadAttachmentFinished(Account account, MailMessage message, MailPart part, Object tag) {
            done.countDown();
        }

        @Override
        public void loadAttachmentFailed(Account account, MailMessage message, MailPart part, Object tag, String reason) {
            failure = reason;
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // The 20-second bound turns a controller that never answers into a failed assertion
            // instead of a hung test.
            assertTrue("no answer from the controller", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer("alice", "secret");
        controller = MessagingController.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An account as the Exchange setup writes it: the same "eas" URI for store and transport. */
    private Account account(String password) {
        Account account = AccountManager.getInstance(context).newAccount();
        account.setEmail("alice@example.com");
        // The password is spliced into the URI unescaped, so account("wrong") yields an account
        // the stub refuses; the port is the stub's loopback port.
        account.setStoreUri("eas://alice:" + password + "@127.0.0.1:" + server.port());
        // The transport reuses the store URI, so sends go to the same stub server.
        account.setTransportUri(account.getStoreUri());
        return account;
    }

    private Recorder sync(Account account) throws InterruptedException {
        Recorder recorder = new Recorder();
        controller.synchronizeMailbox(account, "INBOX", recorder, null);
        recorder.await();
        // Any synchronizeMailboxFailed callback fails the test here, so callers only look at
        // newMessages.
        assertNull(recorder.failure);
        return recorder;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so a condition already true returns at
        // once; otherwise it is polled every 50 ms for up to 20 s.
        while (!condition.call()) {
            assertTrue("the server did not follow", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search that returns the first AttachmentPart in part order, or null when there
     * is none.
     */
    private static AttachmentPart firstAttachment(MailPart part) {
        if (part instanceof AttachmentPart) {
            return (AttachmentPart) part;
        }
        // Only multipart bodies are descended into; any other part that is not an AttachmentPart
        // ends that branch.
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                AttachmentPart found = firstAttachment(multipart.getBodyPart(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void folderSyncReplyRoundTripsThroughTheParser() throws Exception {
        // start opens a tag, end closes the innermost open one, data writes a tag with text and
        // tag writes an empty tag. The reply nests two blocks of tag 463, one of 465 and one of
        // 464, and the asserts below read them back as one added folder, one update and one
        // delete.
        byte[] reply = new WbxmlSerializer().start(470).data(460, "1").data(466, "key-7").start(462).data(471, "4")
                .start(463).data(456, "1").data(457, "0").data(455, "Inbox").data(458, "2").end()
                .start(463).data(456, "6").data(457, "0").data(455, "Outbox").data(458, "6").end()
                .start(465).data(456, "5").data(455, "Projekte \u2713").tag(458).end()
                .start(464).data(456, "8").end()
                .end().end().toByteArray();
        Account account = account("secret");
        FolderSyncParser parser = new FolderSyncParser(context, new ByteArrayInputStream(reply), account, false);
        // Returns false for this full reply and true for the reset reply below.
        assertFalse(parser.parseResponse());
        // Only one of the two entries written in 463 blocks is reported as added, the Inbox with
        // type 2.
        assertEquals(1, parser.getAddedFolders().size());
        assertEquals("Inbox", parser.getAddedFolders().get(0).displayName);
        assertEquals(2, parser.getAddedFolders().get(0).type);
        assertEquals("Projekte \u2713", parser.getUpdatedFolders().get(0).displayName);
        assertEquals("8", parser.getDeletedFolders().get(0).serverId);
        // The parser writes the key from the reply into the account, not only into its own result.
        assertEquals("key-7", account.getSyncKey());

        // An unknown hierarchy key resets the key to "0".
        reply = new WbxmlSerializer().start(470).data(460, "9").end().toByteArray();
        // A reply holding only tag 460 with "9" returns true and sets the account's key back to
        // "0".
        assertTrue(new FolderSyncParser(context, new ByteArrayInputStream(reply), account, false).parseResponse());
        assertEquals("0", account.getSyncKey());
    }

    @Test
    public void checkSettingsProvisionsAndRefusesAWrongPassword() throws Exception {
        Account account = account("secret");
        account.getRemoteStore().checkSettings();
        // A successful check leaves a policy key on the account.
        assertNotNull(account.getPolicyKey());
        // The stub logs each command name in the order received, so this pins two Provision calls
        // before the FolderSync.
        assertEquals(Arrays.asList("Provision", "Provision", "FolderSync"), server.commands);
        try {
            // A fresh account with the wrong password must fail with AuthException, not some other
            // exception.
            account("wrong").getRemoteStore().checkSettings();
            fail("accepted a wrong password");
        } catch (AuthException expected) {
        }
    }

    @Test
    public void inboxSyncsBothWaysAndAnAttachmentIsFetched() throws Exception {
        server.addFolder("7", "Projects", 12);
        // deliver returns the server-side Item; the test reads and sets its serverId, flagged and
        // read fields directly.
        ActiveSyncServer.Item hello = server.deliver("1", "Hello", "bob@example.com", "<p>Hi Alice</p>", 1700000000000L)
                .attach("notes.txt", "attached bytes".getBytes(StandardCharsets.UTF_8));
        ActiveSyncServer.Item second = server.deliver("1", "Second", "bob@example.com", "<p>Again</p>", 1700000100000L);
        Account account = account("secret");
        // Not provisioned yet: the server's 449 makes the store provision first.
        List<String> names = new ArrayList<String>();
        for (Conversation folder : account.getRemoteStore().getFolders(false)) {
            names.add(folder.getName());
        }
        // The four standard names come first and the added "Projects" folder follows them.
        assertEquals(Arrays.asList("INBOX", "Drafts", "Trash", "Sent", "Projects"), names);

        // Both delivered messages are new on the first sync, and the local copies are keyed by
        // server id.
        assertEquals(2, sync(account).newMessages.size());
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        LocalMessage stored = inbox.getMessage(hello.serverId);
        assertEquals("Hello", stored.getSubject());
        assertEquals("bob@example.com", stored.getFrom()[0].getAddress());
        assertTrue(stored.getDisplayHtml(), stored.getDisplayHtml().contains("Hi Alice"));
        assertTrue(stored.hasAttachments());

        // Flag changes go to the server as the controller's pending commands send them.
        controller.setFlag(account, "INBOX", new MailMessage[] { stored }, Flag.FLAGGED, true);
        // setFlag returns before the server is told, so this polls up to 50 times at 100 ms, about
        // 5 s, for the stub to see the flag.
        for (int i = 0; i < 50 && !hello.flagged; i++) {
            Thread.sleep(100);
        }
        assertTrue(hello.flagged);
        // The read state and the removal are changed on the server side only; the next sync has to
        // bring them down.
        hello.read = true;
        server.remove(second);
        // This sync reports no new messages but updates the kept message's flags and drops the
        // removed one locally.
        assertEquals(0, sync(account).newMessages.size());
        assertTrue(inbox.getMessage(hello.serverId).isSet(Flag.SEEN));
        assertTrue(inbox.getMessage(hello.serverId).isSet(Flag.FLAGGED));
        assertNull(inbox.getMessage(second.serverId));

        LocalMessage message = inbox.getMessage(hello.serverId);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        inbox.fetch(new MailMessage[] { message }, fp, null);
        AttachmentPart part = firstAttachment(message);
        // A body fetch leaves the attachment's content unloaded until loadAttachment is called.
        assertNull(part.getBody());
        Recorder load = new Recorder();
        controller.loadAttachment(account, message, part, null, load, "notes.txt");
        assertNull(load.await().failure);
        // loadAttachment fills the body of the same part object it was given, so the test reads it
        // from that part.
        InputStream in = part.getBody().getInputStream();
        assertEquals("attached bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aOneWeekSyncWindowLeavesOutOlderMail() throws Exception {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        // Dates are relative to the current time, so one message falls 40 days back and the other
        // 2 days back whenever the test runs.
        server.deliver("1", "Forty days old", "bob@example.com", "<p>Old</p>", System.currentTimeMillis() - 40 * day);
        server.deliver("1", "Two days old", "bob@example.com", "<p>New</p>", System.currentTimeMillis() - 2 * day);
        Account account = account("secret");
        // "1周", as the Exchange settings store it
        account.setSyncWindowCode("3");
        List<MailMessage> synced = sync(account).newMessages;
        // With the one-week window only the two-day-old message is synced.
        assertEquals(1, synced.size());
        assertEquals("Two days old", synced.get(0).getSubject());
    }

    @Test
    public void sentMailGoesOutThroughSendMail() throws Exception {
        Account account = account("secret");
        String raw = "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Hello Bob\r\n\r\nHi Bob\r\n";
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        // The Recorder is never awaited here; completion is judged by what the server received.
        controller.sendMessage(account, message, new Recorder());
        waitFor(() -> server.sent.size() == 1);
        assertTrue(server.sent.get(0), server.sent.get(0).contains("Subject: Hello Bob"));
        // Besides the raw MIME that SendMail received, a copy with that subject must show up in
        // the server's folder "4".
        assertNotNull(server.find("4", "Hello Bob"));
    }
}
