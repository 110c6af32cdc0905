package net.renrira.smail.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.MessageCompose;
import net.renrira.smail.messaging.MessagingController;

/**
 * The settings screens against GreenMail: default account, nickname and signature (which a new
 * mail then carries), the server settings check (a wrong port is refused, the old settings stay),
 * the feedback mail and the automatic mail check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager manager = AccountManager.getInstance(context);
    private GreenMail greenMail;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice", "secret");
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Account account(String email, String password) {
        Account account = manager.newAccount();
        account.setEmail(email);
        account.setStoreUri("imap://alice:" + password + "@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:" + password + ":PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(manager);
        return account;
    }

    private static <T extends Activity> T start(Class<T> type, Account account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("uuid", account.getUuid());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private SharedPreferences prefs() {
        return manager.getPreferences();
    }

    @Test
    public void theDefaultAccountChangesWhenAnotherIsPicked() {
        Account first = account("alice@example.com", "secret");
        Account second = account("bob@example.com", "secret");
        manager.setDefaultAccount(first);
        ActivityController<DefaultAccountSetupActivity> controller =
                Robolectric.buildActivity(DefaultAccountSetupActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        assertEquals(0, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(1);
        controller.pause();
        assertEquals(second.getUuid(), prefs().getString("defaultAccount", null));
        assertEquals(second, manager.getDefaultAccount());
    }

    @Test
    public void nicknameAndSignatureAreSaved() throws Exception {
        final Account account = account("alice@example.com", "secret");
        NicknameSetupActivity nickname = start(NicknameSetupActivity.class, account);
        ((EditText) nickname.findViewById(R.id.et_nickname)).setText(" Alice ");
        shadowOf(nickname).clickMenuItem(R.id.action_done);
        waitFor(() -> "Alice".equals(prefs().getString(account.getUuid() + ".name", null)));
        assertTrue(nickname.isFinishing());

        PersonalSignatureSetupActivity signature = start(PersonalSignatureSetupActivity.class, account);
        EditText input = (EditText) signature.findViewById(R.id.mail_personalsignature);
        assertEquals(context.getString(R.string.default_signature), input.getText().toString());
        input.setText("-- Alice, Sales");
        shadowOf(signature).clickMenuItem(R.id.action_done);
        waitFor(() -> "-- Alice, Sales".equals(prefs().getString(account.getUuid() + ".signature", null)));
        manager.resetAccounts();
        Account saved = manager.getAccount(account.getUuid());
        assertEquals("Alice", saved.getName());
        // a new mail carries the account's signature
        MessageCompose.actionCompose(signature, saved);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(signature).getNextStartedActivity()).setup().get();
        assertEquals("-- Alice, Sales", ((TextView) compose.findViewById(R.id.upper_signature)).getText().toString());
    }

    /** The dialog of that type under the tag, once it is shown. */
    private static AlertDialog dialog(final Activity activity, final String tag, final Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(activity.getFragmentManager().findFragmentByTag(tag))
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void serverSettingsAreCheckedAndAWrongPortIsRefused() throws Exception {
        final Account account = account("alice@example.com", "old");
        final String oldStoreUri = account.getStoreUri();
        final MailboxServerSetupActivity activity = start(MailboxServerSetupActivity.class, account);
        EditText port = (EditText) activity.findViewById(R.id.in_port);
        assertEquals(Integer.toString(greenMail.getImap().getPort()), port.getText().toString());
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.out_server_address)).getText().toString());

        ((EditText) activity.findViewById(R.id.in_passwd)).setText("secret");
        ((EditText) activity.findViewById(R.id.out_passwd)).setText("secret");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        port.setText(Integer.toString(closed.getLocalPort()));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        dialog(activity, "AccountCheckStgDialog", AccountCheckSettingsFragment.ErrorDialog.class)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(activity, MailboxServerSetupActivity.ServerErrorDialog.TAG, MailboxServerSetupActivity.ServerErrorDialog.class);
        assertEquals(oldStoreUri, account.getStoreUri());

        port.setText(Integer.toString(greenMail.getImap().getPort()));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);
        manager.resetAccounts();
        Account saved = manager.getAccount(account.getUuid());
        assertTrue(saved.getStoreUri(), saved.getStoreUri().startsWith("imap://alice:secret"));
        assertTrue(saved.getTransportUri(), saved.getTransportUri().contains(":secret:"));
    }

    private static void pickInterval(MainSetupActivity settings, int item) {
        settings.findViewById(R.id.settings_refresh_interval).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void theCheckIntervalBringsInboxAndAlarmFolderMailAndNotifiesUntilNever() throws Exception {
        final Account account = account("alice@example.com", "secret");
        account.addAlarmFolder("Work");
        account.save(manager);
        GreenMailUser alice = greenMail.getUserManager().getUser("alice");
        ImapHostManager imap = greenMail.getManagers().getImapHostManager();
        MailFolder[] folders = { imap.getInbox(alice), imap.createMailbox(alice, "Work") };
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager.setAutoSchedule(true);
        // The controller outlives the tests: an earlier test's folder list may still count as on screen.
        MessagingController.getInstance(context).setCurrentAccountNumber(null);
        MainSetupActivity settings = Robolectric.buildActivity(MainSetupActivity.class).setup().get();
        pickInterval(settings, 1); // 每 5 分钟
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());

        // The first check brings the folders in; mail after it raises the new-mail notification.
        for (int round = 1; round <= 2; round++) {
            for (MailFolder folder : folders) {
                folder.store(GreenMailUtil.createTextEmail("alice@example.com", "bob@example.com", "Mail " + round,
                        "Hello", greenMail.getSmtp().getServerSetup()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            final int count = round;
            waitFor(() -> account.getLocalStore().getFolder("INBOX").getMessageCount() == count
                    && account.getLocalStore().getFolder("Work").getMessageCount() == count);
        }
        // one notification, which counts the inbox's and then also the alarm folder's new mail
        final String text = context.getString(R.string.notification_new_mail, 2);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1 && text.equals(shadowOf(notifications)
                .getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        pickInterval(settings, 0); // 从不
        waitFor(() -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void feedbackArrivesAsMail() throws Exception {
        account("alice@example.com", "secret");
        final FeedbackSetupActivity activity = Robolectric.buildActivity(FeedbackSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.setting_feedback_edit)).setText("The list is slow");
        ((EditText) activity.findViewById(R.id.setting_feedack_from)).setText("13800000000");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        waitFor(() -> greenMail.getReceivedMessagesForDomain("company.example").length == 1 && activity.isFinishing());
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("company.example")[0];
        assertEquals(FeedbackSetupActivity.FEEDBACK_ADDRESS, mail.getAllRecipients()[0].toString());
        assertEquals("alice@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(mail).contains("The list is slow"));
    }
}
