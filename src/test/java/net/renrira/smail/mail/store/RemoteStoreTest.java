/*
 * Runs the server-side store and the SMTP transport against GreenMail servers for IMAP, POP3 and
 * SMTP on loopback. Each test starts a fresh server with two users. It builds an account whose
 * store URI points at the IMAP or POP3 port and whose transport URI points at SMTP, both with the
 * same password. Covers store URI encoding and decoding, password checks, the IMAP list, fetch,
 * flag, move and delete cycle, POP3 deletion on close, and SMTP delivery to Bcc recipients.
 */
package net.renrira.smail.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.ConnectionSecurity;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.Transport;
import net.renrira.smail.mail.mime.MimeMessage;

/**
 * The server store and transport against GreenMail on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStoreTest {
    private GreenMail greenMail;
    private GreenMailUser alice;

    @Before
    public void startServer() {
        // dynamicPort avoids fixed port numbers, so the tests always read the real ports back from
        // greenMail.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        // The returned user is kept so mail can be placed straight into that mailbox; the second
        // user only has to exist as a sender and SMTP recipient.
        alice = greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.setUser("bob@example.com", "bob", "secret");
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    private Account account(String storeScheme, int storePort, String password) {
        Account account = AccountManager.getInstance(RuntimeEnvironment.getApplication()).newAccount();
        account.setStoreUri(storeScheme + "://alice:" + password + "@127.0.0.1:" + storePort);
        // The transport URI carries the auth type PLAIN as a third user-info field after the
        // password.
        account.setTransportUri("smtp://alice:" + password + ":PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        return account;
    }

    private void deliver(String subject) throws Exception {
        // Delivers straight into the mailbox without going through SMTP, so the message is already
        // there before any store connects.
        alice.deliver(GreenMailUtil.createTextEmail("alice@example.com", "bob@example.com", subject,
                "Hello Alice", greenMail.getSmtp().getServerSetup()));
    }

    @Test
    public void serverUriKeepsSpecialCharactersAndThePathPrefix() {
        java.util.Map<String, String> extra = new java.util.HashMap<String, String>();
        extra.put("pathPrefix", "INBOX.");
        // The password holds +, colon, space, @ and %, all of which have meaning in a URI, and the
        // round trip must return it unchanged. SSL_TLS_REQUIRED is expected to appear in the
        // scheme as imap+ssl+.
        String uri = AccountInfoReader.createStoreUri(new AccountInfo("IMAP", "imap.example.com", 993,
                ConnectionSecurity.SSL_TLS_REQUIRED, "PLAIN", "alice@example.com", "p+ss: w@rd%", extra));
        assertTrue(uri, uri.startsWith("imap+ssl+://"));

        ImapStoreSettings settings = (ImapStoreSettings) AccountInfoReader.decodeStoreUri(uri);
        assertEquals("alice@example.com", settings.username);
        assertEquals("p+ss: w@rd%", settings.password);
        assertEquals("imap.example.com", settings.host);
        assertEquals(993, settings.port);
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, settings.connectionSecurity);
        assertEquals("INBOX.", settings.pathPrefix);

        // With no port in the URI the decoded port is -1, and the +tls suffix maps to
        // STARTTLS_OPTIONAL.
        AccountInfo smtp = AccountInfoReader.decodeStoreUri("smtp+tls://bob:secret:PLAIN@smtp.example.com");
        assertEquals("SMTP", smtp.type);
        assertEquals(ConnectionSecurity.STARTTLS_OPTIONAL, smtp.connectionSecurity);
        assertEquals(-1, smtp.port);
    }

    @Test
    public void checkSettingsRejectsAWrongPassword() throws Exception {
        int imap = greenMail.getImap().getPort();
        int pop3 = greenMail.getPop3().getPort();
        // The right password must pass for both protocols before wrong ones are tried, so a
        // failure below points at authentication rather than at the setup.
        account("imap", imap, "secret").getRemoteStore().checkSettings();
        account("pop3", pop3, "secret").getRemoteStore().checkSettings();
        for (Account wrong : new Account[] { account("imap", imap, "wrong"), account("pop3", pop3, "wrong") }) {
            try {
                wrong.getRemoteStore().checkSettings();
                fail("accepted a wrong password: " + wrong.getStoreUri());
            } catch (AuthException expected) {
            }
        }
        try {
            // Transport.getInstance uses the account's transport URI, which account() builds with
            // the same wrong password, so the SMTP login is the one refused.
            Transport.getInstance(account("imap", imap, "wrong")).open();
            fail("SMTP accepted a wrong password");
        } catch (AuthException expected) {
        }
    }

    @Test
    public void imapInboxIsListedFetchedFlaggedMovedAndDeleted() throws Exception {
        deliver("First");
        AccountInfoReader store = account("imap", greenMail.getImap().getPort(), "secret").getRemoteStore();
        List<String> names = new ArrayList<String>();
        for (Conversation folder : store.getFolders(false)) {
            names.add(folder.getName());
        }
        assertTrue(names.toString(), names.contains("INBOX"));

        RemoteFolder inbox = (RemoteFolder) store.getFolder("INBOX");
        // Read-write mode is needed for the flag change, the copy and the expunge below.
        inbox.open(Conversation.OPEN_MODE_RW);
        assertEquals(1, inbox.getMessageCount());
        MailMessage[] messages = inbox.getMessages(1, 10, null, null);
        assertEquals(1, messages.length);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.FLAGS);
        fp.add(FetchItem.ENVELOPE);
        // FLAGS and ENVELOPE give subject, sender and size but no body, so the preview lacks the
        // text until fetchPart loads the message.
        inbox.fetch(messages, fp, null);
        MimeMessage message = (MimeMessage) messages[0];
        assertEquals("First", message.getSubject());
        assertEquals("bob@example.com", message.getFrom()[0].getAddress());
        assertTrue(message.getSize() > 0);
        assertFalse(message.getPreview().contains("Hello Alice"));
        inbox.fetchPart(message, message, null);
        assertTrue(message.getPreview(), message.getPreview().contains("Hello Alice"));

        message.setFlag(Flag.FLAGGED, true);
        // The flag set on the message object must reach the server, as the folder's flagged count
        // shows.
        assertEquals(1, inbox.getFlaggedMessageCount());

        RemoteFolder archive = (RemoteFolder) store.getFolder("Archive");
        assertFalse(archive.exists());
        // Archive is created on demand. getUidsFromMessagesInFolder followed by expunge must leave
        // the message only in Archive.
        assertTrue(archive.create(net.renrira.smail.mail.FolderType.HOLDS_MESSAGES));
        inbox.getUidsFromMessagesInFolder(messages, archive);
        inbox.expunge();
        assertEquals(0, inbox.getMessageCount());
        assertEquals(1, archive.getMessageCount());
        inbox.close();

        // Deleting moves to the trash, created on the way; deleting there flags and expunges.
        archive.open(Conversation.OPEN_MODE_RW);
        archive.getMessages(null)[0].delete("Trash");
        archive.expunge();
        assertEquals(0, archive.getMessageCount());
        RemoteFolder trash = (RemoteFolder) store.getFolder("Trash");
        trash.open(Conversation.OPEN_MODE_RW);
        MailMessage[] trashed = trash.getMessages(null);
        assertEquals(1, trashed.length);
        trash.fetch(trashed, fp, null);
        // The FLAGGED flag set in INBOX travelled with the message through both moves.
        assertTrue(trashed[0].isSet(Flag.FLAGGED));
        assertNull(trash.delete(trashed, "Trash"));
        trash.expunge();
        assertEquals(0, trash.getMessageCount());
        trash.close();
        archive.close();
    }

    @Test
    public void pop3MessageIsFetchedAndDeletedOnClose() throws Exception {
        deliver("Via POP3");
        AccountInfoReader store = account("pop3", greenMail.getPop3().getPort(), "secret").getRemoteStore();
        RemoteFolder inbox = (RemoteFolder) store.getFolder("INBOX");
        inbox.open(Conversation.OPEN_MODE_RW);
        MailMessage[] messages = inbox.getMessages(null);
        assertEquals(1, messages.length);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        inbox.fetch(messages, fp, null);
        assertEquals("Via POP3", messages[0].getSubject());
        // POP3 removes marked messages only when the session ends, so the deletion is checked
        // after close and a fresh open.
        inbox.delete(messages, "Trash");
        inbox.close();
        inbox.open(Conversation.OPEN_MODE_RW);
        assertEquals(0, inbox.getMessageCount());
        inbox.close();
    }

    @Test
    public void smtpDeliversToAllRecipientsWithoutTheBccField() throws Exception {
        String raw = "From: alice@example.com\r\nTo: bob@example.com\r\nBcc: carol@example.com\r\n"
                + "Subject: Sent by the app\r\n\r\nHi Bob\r\n";
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        Transport.getInstance(account("imap", greenMail.getImap().getPort(), "secret")).sendMessage(message);

        // Two copies must arrive within 5 seconds, one for the To recipient and one for the Bcc
        // recipient. The checked copy must not carry the Bcc header.
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        jakarta.mail.internet.MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Sent by the app", received[0].getSubject());
        assertNull(received[0].getHeader("Bcc"));
    }
}
