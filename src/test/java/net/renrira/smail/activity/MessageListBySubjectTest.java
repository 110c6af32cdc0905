package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.crypto.CertManager;
import net.renrira.smail.crypto.SmimeEncryptor;
import net.renrira.smail.fragment.ConversationListFragment;
import net.renrira.smail.fragment.NetwokWarningFragment;
import net.renrira.smail.helper.AddressFormatter;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.TextBody;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.stubs.ActiveSyncServer;
import net.renrira.smail.stubs.CertServer;
import net.renrira.smail.stubs.WebmailServer;
import net.renrira.smail.view.AttachmentView;

/**
 * Reading mail from GreenMail on loopback: body, attachments, next, star, delete, quick reply, move
 * to a folder, recall of a sent message on the webmail stand-in, and S/MIME mail with certificates
 * from the certificate server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListBySubjectTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser alice;
    private Account account;
    private CertServer certServer;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        alice = greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.setUser("bob@example.com", "bob", "secret");
        AccountManager manager = AccountManager.getInstance(context);
        account = manager.newAccount();
        account.setEmail("alice@example.com");
        account.setStoreUri("imap://alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(manager);
    }

    @After
    public void tearDown() {
        if (certServer != null) {
            System.clearProperty("secmail.cert.server");
            certServer.stop();
        }
        greenMail.stop();
    }

    /** Certificates from the certificate server's stand-in, imported with the codes it mails. */
    private void installCertificates(String... emails) throws Exception {
        certServer = new CertServer("127.0.0.1", greenMail.getSmtp().getPort());
        System.setProperty("secmail.cert.server", certServer.baseUrl());
        for (String email : emails) {
            assertTrue(CertManager.requestPkcs12Email(email));
            MimeMessage[] mails = greenMail.getReceivedMessages();
            assertTrue(CertManager.validateAndImport(email, "cert-pass",
                    mails[mails.length - 1].getHeader("X-WoSign-validateEmailCode")[0]));
        }
    }

    private void deliverReport() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("bob@example.com", "Bob"));
        message.setRecipients(Message.RecipientType.TO, "alice@example.com");
        message.setSubject("Report");
        message.setSentDate(new Date(Date.UTC(124, 0, 5, 10, 0, 0)));
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>The <b>quarterly</b> report</p>", "text/html; charset=utf-8");
        MimeBodyPart notes = new MimeBodyPart();
        notes.setText("first line\nsecond line", "utf-8");
        notes.setFileName("notes.txt");
        notes.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeBodyPart data = new MimeBodyPart();
        data.setContent(new byte[] { 1, 2, 3, 4 }, "application/octet-stream");
        data.setFileName("data.bin");
        data.setDisposition(MimeBodyPart.ATTACHMENT);
        message.setContent(new MimeMultipart(html, notes, data));
        message.saveChanges();
        alice.deliver(message);
        MimeMessage second = new MimeMessage(Session.getInstance(new Properties()));
        second.setFrom(new InternetAddress("bob@example.com"));
        second.setRecipients(Message.RecipientType.TO, "alice@example.com");
        second.setSubject("Second");
        second.setText("Hello again");
        second.setSentDate(new Date(Date.UTC(124, 0, 6, 10, 0, 0)));
        alice.deliver(second);
    }

    private void sync(String folderName) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] failure = new String[1];
        MessagingController.getInstance(context).synchronizeMailbox(account, folderName, new MessageCallback() {
            @Override
            public void synchronizeMailboxFinished(Account account, String folder, int total, int numNew) {
                done.countDown();
            }

            @Override
            public void synchronizeMailboxFailed(Account account, String folder, String message) {
                failure[0] = message;
                done.countDown();
            }
        }, null);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNull(failure[0]);
    }

    /** Lets the background work and the main looper run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    /** Subject to flags of the messages in a server folder, seen over a separate IMAP login. */
    private Map<String, Flags> onServer(String user, String folderName) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), user, "secret");
        try {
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

    /** Puts the messages in a server folder, made if missing, over a separate IMAP login. */
    private void toServer(String folderName, Message... messages) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
        Folder folder = store.getFolder(folderName);
        if (!folder.exists()) {
            folder.create(Folder.HOLDS_MESSAGES);
        }
        folder.appendMessages(messages);
        store.close();
    }

    /** Taps the entry with that text in the reader's list dialog of that tag. */
    private static void pick(Activity activity, String tag, String entry) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(R.id.itemList);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The row of the folder list with that subject, or -1. */
    private static int row(ConversationListFragment fragment, String subject) {
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            if (subject.equals(((Cursor) fragment.adapter.getItem(i)).getString(3))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the folder's list as home does (the inbox in thread mode) and taps the row with that subject. */
    private MessageListBySubject open(String folderName, String title, String subject) throws Exception {
        LocalSearch search = new LocalSearch(folderName);
        search.addAccountUuid(account.getUuid());
        search.addAllowedFolder(folderName);
        Intent intent = ConversationListActivity.createIntent(context, account.getUuid(), "INBOX".equals(folderName),
                folderName, title, search);
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
        ConversationListFragment fragment = list.listFragment;
        waitFor(() -> row(fragment, subject) >= 0);
        // list positions count the pull-to-refresh header
        fragment.onItemClick(fragment.swipeListView, null, row(fragment, subject) + 1, 0);
        return Robolectric.buildActivity(MessageListBySubject.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String body(MessageListBySubject activity) {
        return shadowOf(activity.getMessageView().messageWebView).getLastLoadDataWithBaseURL().data;
    }

    private static AttachmentView attachment(MessageListBySubject activity, String name) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.attachmentContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            AttachmentView view = (AttachmentView) container.getChildAt(i);
            if (name.equals(view.fileName)) {
                return view;
            }
        }
        throw new AssertionError("no attachment " + name);
    }

    @Test
    public void messageShowsBodyAndAttachmentsWhichDownloadAndSave() throws Exception {
        deliverReport();
        sync("INBOX");
        MessageListBySubject activity = open("INBOX", "收件箱", "Report");
        waitFor(() -> activity.getMessageView().getMessage() != null
                && ((ViewGroup) activity.findViewById(R.id.attachmentContainer)).getChildCount() == 2);
        assertTrue(body(activity).contains("<b>quarterly</b>"));
        // the list shows the newer message first
        assertEquals("2/2", activity.getTitle().toString());
        AttachmentView notes = attachment(activity, "notes.txt");
        assertTrue(((TextView) notes.findViewById(R.id.attachmentSizeView)).getText().toString().startsWith("文件大小："));

        // Download: the controller loads it and the attachment opens in a viewer.
        notes.findViewById(R.id.downloadAttachmentView).performClick();
        waitFor(() -> !notes.downloading);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());

        notes.findViewById(R.id.saveAttachmentView).performClick();
        File saved = new File(Secmail.attachmentRootPath + AttachmentView.ATTACHMENT_DIR_NAME, "notes.txt");
        assertEquals("first line\nsecond line", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewInfo);
        assertEquals(context.getString(R.string.attachment_save_to) + saved.getPath(), toast.getText().toString());
        // Saving again asks before overwriting; "save as new" keeps both.
        notes.findViewById(R.id.saveAttachmentView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.savefile_dialog_cancelbtn).performClick();
        assertTrue(new File(saved.getParentFile(), "notes(1).txt").exists());
        // a new copy never takes the name of one that is there
        File second = new File(saved.getParentFile(), "notes(2).txt");
        assertTrue(new File(saved.getParentFile(), "notes(1).txt").renameTo(second));
        Files.write(second.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
        notes.findViewById(R.id.saveAttachmentView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.savefile_dialog_cancelbtn).performClick();
        assertEquals("keep", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(saved.getParentFile(), "notes(3).txt").exists());
    }

    @Test
    public void anExchangeAttachmentShowsTheServersSizeBeforeAndAfterItsFetch() throws Exception {
        ActiveSyncServer server = new ActiveSyncServer("alice", "secret");
        try {
            server.deliver("1", "Plan", "bob@example.com", "<p>The plan</p>", 1700000000000L)
                    .attach("plan.txt", "twenty bytes of plan".getBytes(StandardCharsets.UTF_8));
            account.setStoreUri("eas://alice:secret@127.0.0.1:" + server.port());
            account.setTransportUri(account.getStoreUri());
            account.save(AccountManager.getInstance(context));
            sync("INBOX");
            for (int fetched = 0; fetched < 2; fetched++) {
                MessageListBySubject activity = open("INBOX", "收件箱", "Plan");
                waitFor(() -> ((ViewGroup) activity.findViewById(R.id.attachmentContainer)).getChildCount() == 1);
                AttachmentView plan = attachment(activity, "plan.txt");
                assertEquals("文件大小：20.00B", ((TextView) plan.findViewById(R.id.attachmentSizeView)).getText().toString());
                assertEquals("这封邮件含有1个附件（20.00B）",
                        ((TextView) activity.findViewById(R.id.tv_attachment_describe)).getText().toString());
                plan.findViewById(R.id.downloadAttachmentView).performClick();
                waitFor(() -> !plan.downloading);
                assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void previousMessageIsStarredAndDeletedOnTheServerAndQuickReplyIsSent() throws Exception {
        deliverReport();
        sync("INBOX");
        MessageListBySubject activity = open("INBOX", "收件箱", "Report");
        waitFor(() -> activity.getMessageView().getMessage() != null);

        EditText reply = (EditText) activity.findViewById(R.id.quickly_reply_message_text);
        View send = activity.findViewById(R.id.reply_btn);
        assertFalse(send.isEnabled());
        // typing goes to the reply field, which has the focus (Robolectric's activity keeps its own)
        reply.requestFocus();
        shadowOf(activity).setCurrentFocus(reply);
        reply.setText("Thanks Bob");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> onServer("bob", "INBOX").containsKey("回复：Report"));

        shadowOf(activity).clickMenuItem(R.id.previous);
        assertEquals("1/2", activity.getTitle().toString());
        waitFor(() -> activity.getMessageView().getMessage() != null
                && "Second".equals(activity.getMessageView().getMessage().getSubject()));
        assertTrue(body(activity).contains("Hello again"));

        activity.findViewById(R.id.button_switch_star).performClick();
        waitFor(() -> onServer("alice", "INBOX").get("Second").contains(Flags.Flag.FLAGGED));

        activity.findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        waitFor(() -> onServer("alice", "Trash").containsKey("Second") && !onServer("alice", "INBOX").containsKey("Second"));
    }

    private static MimeMessage dated(String subject, int day) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("bob@example.com"));
        message.setSubject(subject);
        message.setText(subject);
        message.setSentDate(new Date(Date.UTC(124, 0, day, 10, 0, 0)));
        return message;
    }

    @Test
    public void aTappedRowOpensThatMessageOfItsFolderAndNextStepsByOne() throws Exception {
        deliverReport();
        // uids restart in every folder: "Lunch on Thursday" shares uid 1 with the newer "Report"
        toServer("Projects", dated("Lunch on Thursday", 3), dated("Kick-off", 1), dated("Minutes", 2),
                dated("Wrap-up", 4));
        sync("INBOX");
        sync("Projects");
        MessageListBySubject activity = open("Projects", "Projects", "Lunch on Thursday");
        assertEquals("2/4", activity.getTitle().toString());
        waitFor(() -> activity.getMessageView().getMessage() != null
                && "Lunch on Thursday".equals(activity.getMessageView().getMessage().getSubject()));

        shadowOf(activity).clickMenuItem(R.id.next);
        assertEquals("3/4", activity.getTitle().toString());
        waitFor(() -> activity.getMessageView().getMessage() != null
                && "Minutes".equals(activity.getMessageView().getMessage().getSubject()));
        // home only leaves the reader
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("3/4", activity.getTitle().toString());
        assertTrue(activity.isFinishing());

        // the message it was opened on, removed by a sync before the reader's query, shows nothing
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
        Folder projects = store.getFolder("Projects");
        projects.open(Folder.READ_WRITE);
        for (Message message : projects.getMessages()) {
            message.setFlag(Flags.Flag.DELETED, "Lunch on Thursday".equals(message.getSubject()));
        }
        projects.close(true);
        store.close();
        sync("Projects");
        ActivityController<MessageListBySubject> reopened = Robolectric.buildActivity(MessageListBySubject.class,
                activity.getIntent()).setup();
        assertNull(reopened.get().getMessageView().getMessage());
        reopened.pause().stop().destroy();
    }

    @Test
    public void theMobileDataWarningRestoredInANewProcessCloses() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        NetwokWarningFragment.newInstance(account, "1 MB", null).show(first.get().getFragmentManager(), "warning");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // a new process has none of newInstance's static values
        Field staticAccount = NetwokWarningFragment.class.getDeclaredField("account");
        staticAccount.setAccessible(true);
        staticAccount.set(null, null);

        Activity restored = Robolectric.buildActivity(Activity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getFragmentManager().findFragmentByTag("warning"));
    }

    @Test
    public void moveButtonPutsTheMessageInTheChosenFolderOnTheServer() throws Exception {
        toServer("Archive");
        deliverReport();
        // the folder list learns the server's folders; the queue then syncs the inbox
        MessagingController.getInstance(context).listFolders(account, true, null);
        sync("INBOX");
        MessageListBySubject activity = open("INBOX", "收件箱", "Report");
        waitFor(() -> activity.getMessageView().getMessage() != null);

        activity.findViewById(R.id.button_move).performClick();
        pick(activity, "dialog_choose_folder", "Archive");
        assertTrue(activity.isFinishing());
        waitFor(() -> onServer("alice", "Archive").containsKey("Report") && !onServer("alice", "INBOX").containsKey("Report"));
    }

    @Test
    public void aSentMessageIsRecalledOnTheWebmailServerAfterAsking() throws Exception {
        WebmailServer webmail = new WebmailServer();
        try {
            webmail.addUser("alice@example.com", "secret");
            account.setPassword("secret");
            account.setServerUrl(webmail.baseUrl());
            account.save(AccountManager.getInstance(context));
            MimeMessage sent = new MimeMessage(Session.getInstance(new Properties()));
            sent.setFrom(new InternetAddress("alice@example.com"));
            sent.setRecipients(Message.RecipientType.TO, "bob@example.com");
            sent.setSubject("Plan");
            sent.setText("The plan");
            sent.saveChanges();
            toServer("Sent", sent);
            sync("Sent");
            MessageListBySubject activity = open("Sent", "已发送", "Plan");
            waitFor(() -> activity.getMessageView().getMessage() != null);

            activity.findViewById(R.id.button_reply).performClick();
            pick(activity, "dialog_reply_options", context.getString(R.string.recall_action));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(context.getString(R.string.recall_remind_message), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> webmail.recalled.contains(sent.getMessageID()) && ShadowToast.getLatestToast() != null
                    && context.getString(R.string.recall_success).equals(((TextView) ShadowToast.getLatestToast()
                    .getView().findViewById(R.id.textViewInfo)).getText().toString()));
        } finally {
            webmail.stop();
        }
    }

    @Test
    public void aMailSentToOneselfSignedAndEncryptedOpensWithItsTextAndAttachment() throws Exception {
        installCertificates("alice@example.com");
        account.setSignatureEnabled(true);
        account.setEncryptEnabled(true);
        account.save(AccountManager.getInstance(context));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(launcher, account, new EmailAddress("alice@example.com", null));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        MessageComposeTest.type(compose, R.id.subject, "Figures");
        MessageComposeTest.type(compose, R.id.message_content, "Top secret figures");
        MessageComposeTest.pick(compose, R.id.add_attachment_file_new, "selectedFiles",
                MessageComposeTest.file("figures.txt", "the figures"));
        shadowOf(compose).clickMenuItem(R.id.action_send);
        waitFor(() -> onServer("alice", "INBOX").containsKey("Figures"));

        sync("INBOX");
        MessageListBySubject activity = open("INBOX", "收件箱", "Figures");
        // the signed part's text and attachment, and the signature, not verified without the CA store (README)
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.attachmentContainer)).getChildCount() == 2);
        assertTrue(body(activity).contains("Top secret figures"));
        MailMessage message = activity.getMessageView().getMessage();
        AddressFormatter formatter = AddressFormatter.getInstance(context);
        assertEquals(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS, formatter.getEncryptionState(null, message));
        assertEquals(Flag.X_SMIME_SIGNED_CHECK_FAIL, formatter.getSignatureState(null, message));
        attachment(activity, "figures.txt").findViewById(R.id.saveAttachmentView).performClick();
        File saved = new File(Secmail.attachmentRootPath + AttachmentView.ATTACHMENT_DIR_NAME, "figures.txt");
        assertEquals("the figures", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMailEncryptedForSomeoneElseDoesNotOpen() throws Exception {
        installCertificates("alice@example.com", "bob@example.com");
        net.renrira.smail.mail.mime.MimeMessage forBob = new net.renrira.smail.mail.mime.MimeMessage();
        forBob.setFrom(new EmailAddress("bob@example.com", null));
        forBob.setRecipients(RecipientType.TO, new EmailAddress[] { new EmailAddress("bob@example.com", null) });
        forBob.setSubject("Plans");
        forBob.setBody(new TextBody("Bob's plans"));
        SmimeEncryptor.encrypt(forBob, context.getCacheDir());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        forBob.writeTo(raw);
        alice.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray())));

        sync("INBOX");
        MessageListBySubject activity = open("INBOX", "收件箱", "Plans");
        waitFor(() -> ShadowToast.getLatestToast() != null && context.getString(R.string.email_decrypt_failed).equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewInfo)).getText().toString()));
        // a list refresh may bind the view again meanwhile; that binding's load fails the same way
        waitFor(() -> activity.getMessageView().getMessage() != null && Flag.X_SMIME_ENCRYPTED_CHECK_FAIL
                == AddressFormatter.getInstance(context).getEncryptionState(null, activity.getMessageView().getMessage()));
        assertFalse(body(activity).contains("Bob's plans"));
    }
}
