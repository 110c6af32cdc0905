package net.renrira.smail.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * An IBC identity through the engine's stand-in, whose mail reaches GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class IbcUtilTest {
    private static final String ALICE = "alice@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private Account account;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        greenMail.setUser(ALICE, "alice", "secret");
        account = AccountManager.getInstance(context).newAccount();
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

    private static int status(Runnable call) {
        try {
            call.run();
            fail();
            return 0;
        } catch (SecEngineException e) {
            return e.getStatus();
        }
    }

    @Test
    public void identityIsRegisteredLoggedInAndItsPasswordChangedAndReset() throws Exception {
        final IbcUtil ibc = IbcUtil.getInstance();
        assertEquals(2, ibc.getMemberState(account));
        ibc.registerMailIdEx(ALICE, "abc123", "guid-1");
        assertEquals("guid-1", mailed("X-IBC-REGGUID"));
        assertEquals(33, status(() -> ibc.login(ALICE, "abc123")));
        ibc.activeIdentityAndDownload(ALICE, "abc123", mailed("X-IBC-VeriCode"));
        assertTrue(ibc.hasPrivateKey(ALICE));
        assertTrue(ibc.isLoggedIn(ALICE));
        assertEquals(3, ibc.getMemberState(account));

        ibc.logoutDevice();
        assertFalse(ibc.isLoggedIn(ALICE));
        ibc.login(ALICE, "abc123");
        assertTrue(ibc.isLoggedIn(ALICE));
        assertEquals("abc123", account.getIbcPassword());

        ibc.modifyServerPassword(ALICE, "abc123", "xyz789");
        ibc.logoutDevice();
        SecEngineException refused = null;
        try {
            ibc.login(ALICE, "abc123");
        } catch (SecEngineException e) {
            refused = e;
        }
        assertEquals(22, refused.getStatus());
        assertEquals("22 用户密码错误", refused.getMessage());
        assertFalse(ibc.isLoggedIn(ALICE));
        ibc.login(ALICE, "xyz789");

        ibc.startTwoFactorAuth(ALICE, "", 0, 1, "", "MH:X-IBC-FORGETGUID:guid-2");
        assertEquals("guid-2", mailed("X-IBC-FORGETGUID"));
        final String code = mailed("X-IBC-FORGETPWDCode");
        assertEquals(62, status(() -> ibc.resetPasswordByAuthCode(ALICE, "new456", 1, "", code + "0")));
        ibc.resetPasswordByAuthCode(ALICE, "new456", 1, "", code);
        ibc.logoutDevice();
        // the key on the device is still under the old password, so it comes again from the server
        ibc.login(ALICE, "new456");
        assertTrue(ibc.isLoggedIn(ALICE));
    }
}
