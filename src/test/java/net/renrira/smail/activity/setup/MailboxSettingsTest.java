package net.renrira.smail.activity.setup;

import static net.renrira.smail.activity.setup.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.stubs.WebmailServer;

/**
 * The settings hub and the mailbox settings: a check interval applied to all accounts, the
 * auto-reply kept on the webmail stand-in, and logging out of the last account.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxSettingsTest {
    private static final String ALICE = "alice@secmail.test";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager manager = AccountManager.getInstance(context);
    private WebmailServer webmail;

    @Before
    public void setUp() throws Exception {
        webmail = new WebmailServer();
        webmail.addUser(ALICE, "secret");
        System.setProperty("secmail.webmail.server", webmail.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("secmail.webmail.server");
        webmail.stop();
    }

    private Account account(String email) {
        Account account = manager.newAccount();
        account.setEmail(email);
        account.setPassword("secret");
        account.setStoreUri("imap://alice:secret@127.0.0.1:1");
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:1");
        account.save(manager);
        return account;
    }

    private SharedPreferences prefs() {
        return manager.getPreferences();
    }

    private MailboxSetupActivity mailbox(Account account) {
        return Robolectric.buildActivity(MailboxSetupActivity.class,
                new Intent(context, MailboxSetupActivity.class).putExtra("uuid", account.getUuid())).setup().get();
    }

    @Test
    public void aCheckIntervalAppliedToAllAccountsHoldsForEach() throws Exception {
        final Account alice = account(ALICE);
        final Account bob = account("bob@example.com");
        final MainSetupActivity activity = Robolectric.buildActivity(MainSetupActivity.class).setup().get();
        LinearLayout accounts = (LinearLayout) activity.findViewById(R.id.settings_account_list);
        assertEquals(2, accounts.getChildCount());

        activity.findViewById(R.id.settings_refresh_interval).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        final TextView interval = (TextView) activity.findViewById(R.id.setting_item_extra);
        waitFor(() -> "每 15 分钟".equals(interval.getText().toString()));
        for (Account account : new Account[] { alice, bob }) {
            assertEquals(15, prefs().getInt(account.getUuid() + ".automaticCheckIntervalMinutes", 0));
        }

        accounts.getChildAt(1).performClick();
        Intent mailbox = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailboxSetupActivity.class.getName(), mailbox.getComponent().getClassName());
        assertEquals(bob.getUuid(), mailbox.getStringExtra("uuid"));
    }

    @Test
    public void autoReplyIsSavedOnTheServerAndReadBack() throws Exception {
        final Account account = account(ALICE);
        final MailboxSetupActivity activity = mailbox(account);
        final TextView status = (TextView) activity.findViewById(R.id.tv_vocaiton_atuoreply);
        // no webmail URL yet: the domain query finds it, the login reads the account's functions
        waitFor(() -> "未开启".equals(status.getText().toString()));
        assertEquals(webmail.baseUrl(), account.getServerUrl());
        assertTrue(prefs().getBoolean(account.getUuid() + ".supportRecallMail", false));

        activity.findViewById(R.id.setting_vocation_auto_reply).performClick();
        ShadowActivity.IntentForResult editorIntent = shadowOf(activity).getNextStartedActivityForResult();
        final AccountSetupAutorelpyActivity editor = Robolectric.buildActivity(AccountSetupAutorelpyActivity.class,
                editorIntent.intent).setup().get();
        CheckBox mode = (CheckBox) editor.findViewById(R.id.checkbox_open_autoreply);
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.ll_autoreply).getVisibility());
        mode.setChecked(true);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_autoreply).getVisibility());
        editor.findViewById(R.id.tv_autoreply_starttime).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) editor.findViewById(R.id.et_autoreply_content)).setText("On holiday");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JSONObject saved = webmail.attributes(ALICE);
        assertEquals(1, saved.getInt("autorepmode"));
        assertEquals("On holiday", saved.getString("autoreptext"));
        assertTrue(saved.getJSONObject("autorep_condition").getString("begintime")
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00:00"));
        shadowOf(activity).receiveResult(editorIntent.intent, Activity.RESULT_OK, null);
        assertEquals("已开启", status.getText().toString());

        // read back from the server by a new screen, and shown by the editor
        account.setAutoReplySettings(null);
        final MailboxSetupActivity again = mailbox(account);
        final TextView againStatus = (TextView) again.findViewById(R.id.tv_vocaiton_atuoreply);
        waitFor(() -> "已开启".equals(againStatus.getText().toString()));
        again.findViewById(R.id.setting_vocation_auto_reply).performClick();
        AccountSetupAutorelpyActivity reopened = Robolectric.buildActivity(AccountSetupAutorelpyActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkbox_open_autoreply)).isChecked());
        assertEquals("On holiday", ((EditText) reopened.findViewById(R.id.et_autoreply_content)).getText().toString());
    }

    @Test
    public void aWebmailPasswordTheServerRefusesEndsTheAutoReplyCheck() throws Exception {
        Account account = account(ALICE);
        account.setServerUrl(webmail.baseUrl());
        account.setPassword("wrong");
        account.save(manager);
        final TextView status = (TextView) mailbox(account).findViewById(R.id.tv_vocaiton_atuoreply);
        waitFor(() -> "查询失败".equals(status.getText().toString()));
    }

    @Test
    public void loggingOutOfTheLastAccountReturnsToAddAccount() throws Exception {
        Account account = account("alice@example.com");
        final MailboxSetupActivity activity = mailbox(account);
        activity.findViewById(R.id.logout_button).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("LogoutConfirmTag") != null);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("LogoutConfirmTag")).getDialog()
                .findViewById(R.id.btn_confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(0, manager.getAccounts().length);
        assertEquals("", prefs().getString("accountUuids", ""));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountListActivity.class.getName(), home.getComponent().getClassName());
        // the home screen, without accounts, finishes in onCreate and starts the login
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, home).create().get();
        assertEquals(AccountSetupLogin.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
