package net.renrira.smail.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velrolor.SecurityEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.crypto.IbcUtil;

/**
 * The IBC identity from the security settings: registered through its activation mail, phone bound,
 * logged in, a wrong password refused, the password changed and, forgotten, reset.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxSecuritySetupActivityTest {
    private static final String ALICE = "alice@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private Account account;
    private MailboxSecuritySetupActivity activity;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        greenMail.setUser(ALICE, "alice", "secret");
        SharedPreferences prefs = AccountManager.getInstance(context).getPreferences();
        prefs.edit().putString("securityType", "ibc").commit();
        Secmail.load(prefs);
        account = AccountManager.getInstance(context).newAccount();
        account.setEmail(ALICE);
        account.setStoreUri("imap://alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(AccountManager.getInstance(context));
        activity = Robolectric.buildActivity(MailboxSecuritySetupActivity.class,
                new Intent(context, MailboxSecuritySetupActivity.class).putExtra("uuid", account.getUuid())).setup().get();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The dialog the screen shows under "dialog" + id, once it is there. */
    private Dialog dialog(final int id) throws Exception {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog" + id) != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog" + id)).getDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void identityIsRegisteredBoundLoggedInAndItsPasswordChangedAndReset() throws Exception {
        TextView status = (TextView) activity.findViewById(R.id.secmail_certificate_install);
        assertEquals(activity.getString(R.string.mailbox_security_setup_install_ibc), status.getText().toString());

        activity.findViewById(R.id.settings_certificate_install).performClick();
        Dialog register = dialog(7);
        type(register, R.id.ibc_password, "abc123");
        type(register, R.id.ibc_re_password, "abc123");
        register.findViewById(R.id.finish).performClick();

        // the activation mail is found in the inbox; the identity then has to bind a phone
        Dialog twoFactor = dialog(8);
        type(twoFactor, R.id.phone, "13800000000");
        twoFactor.findViewById(R.id.send_code).performClick();
        waitFor(() -> SecurityEngine.smsOutbox.containsKey("13800000000"));
        String sms = SecurityEngine.smsOutbox.get("13800000000");
        type(twoFactor, R.id.verification_code, sms.substring(sms.length() - 6));
        twoFactor.findViewById(R.id.finish).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(MailboxSecuritySetupActivity.FETCHING_OK_DIALOG_TAG) != null);
        assertEquals(1, IbcUtil.getInstance().getMemberState(account));

        activity.onLogin(ALICE, "wrong1");
        Dialog login = dialog(5);
        assertEquals(ALICE, ((TextView) login.findViewById(R.id.ibc_userId)).getText().toString());
        type(login, R.id.ibc_password, "abc123");
        login.findViewById(R.id.finish).performClick();
        waitFor(() -> activity.getString(R.string.ibc_change_password).equals(status.getText().toString()));

        activity.findViewById(R.id.settings_certificate_install).performClick();
        Dialog change = dialog(4);
        type(change, R.id.ibc_old_password, "abc123");
        type(change, R.id.ibc_new_password, "xyz789");
        type(change, R.id.ibc_new_password_repeat, "xyz789");
        change.findViewById(R.id.finish).performClick();
        waitFor(() -> "xyz789".equals(account.getIbcPassword()));

        // forgotten: the server mails a code, and the reset of a bound identity asks for an SMS code too
        activity.onLogin(ALICE, "wrong1");
        dialog(5).findViewById(R.id.txv_forget).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_reset_pwd_dialog_fragment") != null);
        Dialog reset = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("tag_reset_pwd_dialog_fragment")).getDialog();
        type(reset, R.id.ibc_password, "new456");
        type(reset, R.id.ibc_re_password, "new456");
        SecurityEngine.smsOutbox.clear();
        reset.findViewById(R.id.send_code).performClick();
        waitFor(() -> SecurityEngine.smsOutbox.containsKey("13800000000"));
        sms = SecurityEngine.smsOutbox.get("13800000000");
        type(reset, R.id.ibc_reset_mobile_code, sms.substring(sms.length() - 6));
        reset.findViewById(R.id.finish).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tag_dialog_reset_ok") != null);
        activity.onLogin(ALICE, "new456");
        waitFor(() -> IbcUtil.getInstance().isLoggedIn(ALICE));
    }
}
