package net.renrira.smail.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velrolor.api.SecEngineException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;

/**
 * The engine's refusals, with its status codes and texts; its mail reaches GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class IbcUtilTest {
    private static final String ALICE = "alice@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        greenMail.setUser(ALICE, "alice", "secret");
        Account account = AccountManager.getInstance(context).newAccount();
        account.setEmail(ALICE);
        account.setStoreUri("imap://alice:secret@127.0.0.1:143");
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(AccountManager.getInstance(context));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** A header of the server's last mail. */
    private String mailed(String header) throws Exception {
        jakarta.mail.internet.MimeMessage[] mails = greenMail.getReceivedMessages();
        return mails[mails.length - 1].getHeader(header)[0];
    }

    private static SecEngineException refusal(Runnable call) {
        try {
            call.run();
        } catch (SecEngineException e) {
            return e;
        }
        fail();
        return null;
    }

    @Test
    public void wrongPasswordsAndCodesAreRefusedWithTheEngineCodes() throws Exception {
        final IbcUtil ibc = IbcUtil.getInstance();
        ibc.registerMailIdEx(ALICE, "abc123", "guid-1");
        assertEquals(33, refusal(() -> ibc.login(ALICE, "abc123")).getStatus());
        ibc.activeIdentityAndDownload(ALICE, "abc123", mailed("X-IBC-VeriCode"));
        ibc.logoutDevice();

        SecEngineException wrong = refusal(() -> ibc.login(ALICE, "abc124"));
        assertEquals(22, wrong.getStatus());
        assertEquals("22 用户密码错误", wrong.getMessage());

        ibc.startTwoFactorAuth(ALICE, "", 0, 1, "", "MH:X-IBC-FORGETGUID:guid-2");
        final String code = mailed("X-IBC-FORGETPWDCode");
        assertEquals(62, refusal(() -> ibc.resetPasswordByAuthCode(ALICE, "new456", 1, "", code + "0")).getStatus());
        ibc.resetPasswordByAuthCode(ALICE, "new456", 1, "", code);
        // the key on the device is under the old password, so it comes again from the server
        ibc.login(ALICE, "new456");
        assertTrue(ibc.isLoggedIn(ALICE));
    }
}
