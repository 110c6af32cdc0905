package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.activity.misc.Attachment;
import net.renrira.smail.activity.misc.AttachmentState;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;

/**
 * Writing mail against GreenMail on loopback: send with two recipients (one picked from the
 * contacts) and two picked attachments, save and reopen a draft, reply to a stored message,
 * refuse an invalid address, remove a recipient with backspace, find a sent-to address among the
 * picker's frequent contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private Account account;
    private Activity launcher;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice", "secret");
        AccountManager manager = AccountManager.getInstance(context);
        account = manager.newAccount();
        account.setEmail("alice@example.com");
        account.setName("Alice");
        account.setAskNickname(false);
        account.setStoreUri("imap://alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(manager);
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    /** The compose screen the launcher's last static starter call opened. */
    private MessageCompose opened() {
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return compose;
    }

    /** What reached the user's inbox over SMTP. */
    private MimeMessage[] inbox(String email) throws Exception {
        GreenMailUser user = greenMail.getUserManager().getUserByEmail(email);
        List<StoredMessage> stored = greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
        MimeMessage[] messages = new MimeMessage[stored.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = stored.get(i).getMimeMessage();
        }
        return messages;
    }

    static File file(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    /** Picks through the panel button and answers for the picker with its result extra. */
    static void pick(MessageCompose compose, int button, String extra, File file) {
        compose.findViewById(R.id.add_addAttachment).performClick();
        compose.findViewById(button).performClick();
        Intent picker = shadowOf(compose).getNextStartedActivity();
        Intent result = new Intent().putStringArrayListExtra(extra,
                new ArrayList<String>(Arrays.asList("file://" + file.getAbsolutePath())));
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private static boolean attachmentsLoaded(MessageCompose compose, int count) {
        if (compose.attachmentsView.getChildCount() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (((Attachment) compose.attachmentsView.getChildAt(i).getTag()).state != AttachmentState.COMPLETE) {
                return false;
            }
        }
        return true;
    }

    static void type(MessageCompose compose, int id, String text) {
        EditText view = (EditText) compose.findViewById(id);
        view.setText(text);
        view.setSelection(view.length());
    }

    @Test
    public void aMessageWithTwoRecipientsAndAPickedFileAndImageArrives() throws Exception {
        greenMail.setUser("bob@example.com", "bob", "secret");
        greenMail.setUser("carol@example.com", "carol", "secret");
        MessageCompose.actionCompose(launcher, account);
        MessageCompose compose = opened();
        // "," completes the first address; the second is completed on sending
        type(compose, R.id.to, "bob@example.com");
        compose.toView.append(",");
        assertEquals(1, compose.toView.getObjects().size());
        // Carol comes from the contact picker that the cc field's add button opens
        compose.findViewById(R.id.add_cc).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ContactListCombinedActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(ContactListActivity.REQUEST_CODE_PICK_CONTACTS, picker.requestCode);
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "contact_selected", new ArrayList<ContactsManager.Contact>(Arrays.asList(
                        new ContactsManager.Contact("Carol", "carol@example.com", null)))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(new EmailAddress("carol@example.com", "Carol")), compose.ccView.getObjects());
        type(compose, R.id.subject, "Photos");
        type(compose, R.id.message_content, "Here they are");
        pick(compose, R.id.add_attachment_file_new, "selectedFiles", file("notes.txt", "the notes"));
        pick(compose, R.id.add_attachment_image_new, "selectedImages", file("photo.png", "not really a png"));

        shadowOf(compose).clickMenuItem(R.id.action_send);
        waitFor(() -> inbox("bob@example.com").length == 1 && inbox("carol@example.com").length == 1);
        assertTrue(compose.isFinishing());

        MimeMessage received = inbox("bob@example.com")[0];
        assertEquals("Photos", received.getSubject());
        assertEquals("bob@example.com", ((InternetAddress) received.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("carol@example.com", ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        MimeMultipart parts = (MimeMultipart) received.getContent();
        assertEquals(3, parts.getCount());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Here they are"));
        BodyPart notes = parts.getBodyPart(1);
        assertEquals("notes.txt", notes.getFileName());
        assertEquals("the notes", new String(notes.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("photo.png", parts.getBodyPart(2).getFileName());
        assertTrue(parts.getBodyPart(2).isMimeType("image/png"));
    }

    @Test
    public void backspaceAfterTheOnlyRecipientRemovesIt() throws Exception {
        MessageCompose.actionCompose(launcher, account, new EmailAddress("bob@example.com", "Bob"));
        MessageCompose compose = opened();
        compose.toView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(compose.toView.getObjects().isEmpty());
        assertEquals("", compose.toView.getText().toString());
    }

    /** The addresses on the frequent page of the picker that the intent opens. */
    private static List<String> frequent(Intent intent) throws Exception {
        ContactListCombinedActivity picker = Robolectric.buildActivity(ContactListCombinedActivity.class, intent)
                .setup().get();
        waitFor(() -> picker.loadedLoaderIds.contains(0));
        return ContactListCombinedActivityTest.shown(picker.pagerAdapter.mListViews.get(0));
    }

    @Test
    public void aNewRecipientIsOnThePickersFrequentPageAfterSending() throws Exception {
        greenMail.setUser("bob@example.com", "bob", "secret");
        MessageCompose.actionCompose(launcher, account);
        MessageCompose compose = opened();
        compose.findViewById(R.id.add_to).performClick();
        Intent picker = shadowOf(compose).getNextStartedActivity();
        // this first look makes the picker's table, so it is not filled from the contacts later
        assertTrue(frequent(picker).isEmpty());
        type(compose, R.id.to, "bob@example.com");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        waitFor(() -> inbox("bob@example.com").length == 1);
        assertEquals(Arrays.asList("bob@example.com"), frequent(picker));
    }

    @Test
    public void aSavedDraftOpensAgainWithItsFieldsAndAttachment() throws Exception {
        MessageCompose.actionCompose(launcher, account, new EmailAddress("bob@example.com", "Bob"));
        MessageCompose compose = opened();
        type(compose, R.id.subject, "Plans");
        type(compose, R.id.message_content, "Not finished yet");
        pick(compose, R.id.add_attachment_file_new, "selectedFiles", file("plan.txt", "step one"));
        waitFor(() -> attachmentsLoaded(compose, 1));

        compose.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(compose.isFinishing());
        LocalFolder drafts = account.getLocalStore().getFolder(account.getDraftsFolderName());
        // the draft is kept once it is uploaded and has the server's uid
        waitFor(() -> drafts.getMessageCount() == 1 && !drafts.getMessages(null)[0].getUid().startsWith("local:"));
        LocalMessage draft = drafts.getMessages(null)[0];

        MessageReference reference = new MessageReference();
        reference.accountUuid = account.getUuid();
        reference.folderName = account.getDraftsFolderName();
        reference.uid = draft.getUid();
        MessageCompose.actionEditDraft(launcher, reference);
        MessageCompose reopened = opened();
        waitFor(() -> attachmentsLoaded(reopened, 1));
        assertEquals(Arrays.asList(new EmailAddress("bob@example.com", "Bob")), reopened.toView.getObjects());
        assertEquals("Plans", ((TextView) reopened.findViewById(R.id.subject)).getText().toString());
        assertEquals("Not finished yet", reopened.messageContentView.getText().toString());
        assertEquals("plan.txt", ((Attachment) reopened.attachmentsView.getChildAt(0).getTag()).name);
        assertEquals(draft.getId(), reopened.draftId);
    }

    @Test
    public void aReplyToAllQuotesTheSourceAndGoesToTheOthers() throws Exception {
        greenMail.setUser("bob@example.com", "bob", "secret");
        greenMail.setUser("carol@example.com", "carol", "secret");
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.create(FolderType.HOLDS_MESSAGES);
        String raw = "From: Bob <bob@example.com>\r\nTo: alice@example.com\r\nCc: carol@example.com\r\n"
                + "Subject: Lunch\r\nMessage-ID: <lunch@example.com>\r\n\r\nShall we meet at noon?\r\n";
        net.renrira.smail.mail.mime.MimeMessage source = new net.renrira.smail.mail.mime.MimeMessage(
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        source.setUid("1");
        inbox.appendMessages(new net.renrira.smail.mail.MailMessage[] { source });

        MessageCompose.actionReply(launcher, account, inbox.getMessage("1"), true, null);
        MessageCompose compose = opened();
        waitFor(() -> compose.sourceMessageProcessed);
        assertEquals("回复：Lunch", ((TextView) compose.findViewById(R.id.subject)).getText().toString());
        assertEquals("bob@example.com", ((EmailAddress) compose.toView.getObjects().get(0)).getAddress());
        assertEquals(1, compose.ccView.getObjects().size());
        assertEquals("carol@example.com", ((EmailAddress) compose.ccView.getObjects().get(0)).getAddress());
        assertTrue(((TextView) compose.findViewById(R.id.quoted_text)).getText().toString()
                .contains("> Shall we meet at noon?"));

        type(compose, R.id.message_content, "Yes");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        waitFor(() -> inbox("bob@example.com").length == 1 && inbox("carol@example.com").length == 1);
        MimeMessage received = inbox("bob@example.com")[0];
        assertEquals("<lunch@example.com>", received.getHeader("In-Reply-To")[0]);
        String body = GreenMailUtil.getBody(received);
        assertTrue(body.startsWith("Yes"));
        assertTrue(body.contains("> Shall we meet at noon?"));
    }

    @Test
    public void anInvalidAddressIsRefusedAndNothingIsSent() throws Exception {
        MessageCompose.actionCompose(launcher, account);
        MessageCompose compose = opened();
        type(compose, R.id.to, "bob at example");
        type(compose, R.id.subject, "Lost");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(compose.isFinishing());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewInfo);
        assertEquals(context.getString(R.string.message_compose_error_invalid_recipients, "bobatexample"),
                toast.getText().toString());
        Thread.sleep(300);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
