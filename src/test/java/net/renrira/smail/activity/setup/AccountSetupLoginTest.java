package net.renrira.smail.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.qihoo360.byod.info.ByodInfoProvider;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.activity.ConversationListActivity;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.stubs.ActiveSyncServer;
import net.renrira.smail.stubs.MxResponder;
import net.renrira.smail.view.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding an account against GreenMail on loopback (IMAP 3143, SMTP 3025, the "loopback" entry of
 * res/xml/providers.xml), with the MX look-up answered by the stand-in DNS responder.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private MxResponder dns;

    @Before
    public void startServers() throws Exception {
        greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
        greenMail.start();
        greenMail.setUser("alice@corp.example", "alice@corp.example", "secret");
        greenMail.setUser("bob@loopback.test", "bob@loopback.test", "secret");
        dns = new MxResponder();
        dns.put("corp.example", "mx.loopback.test");
        System.setProperty("smail.dns.server", dns.getAddress());
        Secmail.authFailedCount = 0;
        AccountSetupLogin.autoConfig = null;
        AccountSetupLogin.lastCheckTime = 0;
    }

    @After
    public void stopServers() {
        // Secmail keeps its screen-off receiver in a static field: drop it with this application.
        AccountManager manager = AccountManager.getInstance(app);
        for (Account account : manager.getAccounts()) {
            manager.deleteAccount(account);
        }
        Secmail.updateServices(app);
        System.clearProperty("smail.dns.server");
        dns.close();
        greenMail.stop();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Intent awaitStarted(Activity activity, Class<?> next) throws InterruptedException {
        await(next.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewInfo)).getText().toString();
    }

    private Account savedAccount(String email) {
        for (Account account : AccountManager.getInstance(app).getAccounts()) {
            if (email.equals(account.getEmail()) && account.isAvailable()) {
                return account;
            }
        }
        return null;
    }

    @Test
    public void addressAndPasswordFindTheServersByMxCheckThemAndGoHome() throws Exception {
        AccountSetupLogin login = Robolectric.buildActivity(AccountSetupLogin.class).setup().get();
        type(login, R.id.emailAddress, "alice@corp.example");
        type(login, R.id.emailPassword, "secret");
        login.findViewById(R.id.add_account).performClick();

        awaitStarted(login, AccountListActivity.class);
        AccountInfo incoming = AccountInfoReader.decodeStoreUri(savedAccount("alice@corp.example").getStoreUri());
        assertEquals("alice@corp.example", incoming.username);
        assertEquals("127.0.0.1:3143", incoming.host + ":" + incoming.port);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyAddressWrongPasswordAndCheckCodeAreRefused() throws Exception {
        AccountSetupLogin login = Robolectric.buildActivity(AccountSetupLogin.class).setup().get();
        login.findViewById(R.id.add_account).performClick();
        assertEquals(login.getString(R.string.email_address_empty_error), toastText());

        // The fifth failed login in a row asks for a check code.
        Secmail.authFailedCount = 4;
        type(login, R.id.emailAddress, "bob@loopback.test");
        type(login, R.id.emailPassword, "wrong");
        login.findViewById(R.id.add_account).performClick();
        await("the error dialog", () -> login.getFragmentManager()
                .findFragmentByTag("AccountCheckStgDialog") instanceof AccountCheckSettingsFragment.ErrorDialog);
        AlertDialog dialog = (AlertDialog) ((AccountCheckSettingsFragment.ErrorDialog) login.getFragmentManager()
                .findFragmentByTag("AccountCheckStgDialog")).getDialog();
        assertEquals(login.getString(R.string.account_setup_failed_dlg_auth_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(savedAccount("bob@loopback.test"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_checkcode).getVisibility());

        type(login, R.id.emailPassword, "secret");
        login.findViewById(R.id.add_account).performClick();
        assertEquals(login.getString(R.string.setup_account_login_checkcode_cannotbe_null), toastText());
        type(login, R.id.et_checkcode, login.checkView.getValidata());
        login.findViewById(R.id.add_account).performClick();
        awaitStarted(login, AccountListActivity.class);
        assertEquals(0, Secmail.authFailedCount);
    }

    @Test
    public void manualSetupGoesThroughTypeIncomingOutgoingAndName() throws Exception {
        AccountSetupLogin login = Robolectric.buildActivity(AccountSetupLogin.class).setup().get();
        type(login, R.id.emailAddress, "bob@loopback.test");
        type(login, R.id.emailPassword, "secret");
        login.findViewById(R.id.manual_setup).performClick();

        Intent intent = awaitStarted(login, AccountSetupAccountType.class);
        AccountSetupAccountType type = Robolectric.buildActivity(AccountSetupAccountType.class, intent).setup().get();
        type.findViewById(R.id.account_type_imap).performClick();

        intent = awaitStarted(type, AccountSetupIncoming.class);
        AccountSetupIncoming incoming = Robolectric.buildActivity(AccountSetupIncoming.class, intent).setup().get();
        assertEquals("127.0.0.1", ((EditText) incoming.findViewById(R.id.account_server)).getText().toString());
        ((CheckBox) incoming.findViewById(R.id.encrypt_checkbox)).setChecked(false);
        assertEquals("143", ((EditText) incoming.findViewById(R.id.account_port)).getText().toString());
        type(incoming, R.id.account_port, "3143");
        incoming.findViewById(R.id.next).performClick();

        intent = awaitStarted(incoming, AccountSetupOutgoing.class);
        AccountSetupOutgoing outgoing = Robolectric.buildActivity(AccountSetupOutgoing.class, intent).setup().get();
        ((CheckBox) outgoing.findViewById(R.id.encrypt_checkbox)).setChecked(false);
        type(outgoing, R.id.account_port, "3025");
        outgoing.findViewById(R.id.next).performClick();

        intent = awaitStarted(outgoing, AccountSetupNames.class);
        AccountSetupNames names = Robolectric.buildActivity(AccountSetupNames.class, intent).setup().get();
        type(names, R.id.account_name, "Bob");
        names.findViewById(R.id.next).performClick();
        awaitStarted(names, AccountListActivity.class);

        Account account = savedAccount("bob@loopback.test");
        assertEquals("Bob", account.getName());
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("imap://"));
        assertTrue(account.getTransportUri(), account.getTransportUri().endsWith("@127.0.0.1:3025"));
    }

    @Test
    public void exchangeAccountRefusesAWrongPasswordThenListsItsFoldersAndSyncsTheInbox() throws Exception {
        ActiveSyncServer server = new ActiveSyncServer("alice@corp.example", "secret");
        try {
            ActiveSyncServer.Item hello = server.deliver("1", "Hello", "bob@example.com", "<p>Hi Alice</p>",
                    System.currentTimeMillis()).attach("notes.txt", "attached bytes".getBytes(StandardCharsets.UTF_8));
            AccountSetupLogin login = Robolectric.buildActivity(AccountSetupLogin.class).setup().get();
            type(login, R.id.emailAddress, "alice@corp.example");
            type(login, R.id.emailPassword, "wrong");
            login.findViewById(R.id.manual_setup).performClick();

            Intent intent = awaitStarted(login, AccountSetupAccountType.class);
            AccountSetupAccountType type = Robolectric.buildActivity(AccountSetupAccountType.class, intent).setup().get();
            type.findViewById(R.id.account_type_exchange).performClick();

            intent = awaitStarted(type, AccountSetupExchange.class);
            AccountSetupExchange exchange = Robolectric.buildActivity(AccountSetupExchange.class, intent).setup().get();
            assertEquals("alice@corp.example", ((EditText) exchange.findViewById(R.id.account_username)).getText().toString());
            ((CheckBox) exchange.findViewById(R.id.encrypt_checkbox)).setChecked(false);
            type(exchange, R.id.account_server, "127.0.0.1:" + server.port());
            exchange.findViewById(R.id.next).performClick();
            await("the error dialog", () -> exchange.getFragmentManager()
                    .findFragmentByTag("AccountCheckStgDialog") instanceof AccountCheckSettingsFragment.ErrorDialog);
            AlertDialog dialog = (AlertDialog) ((AccountCheckSettingsFragment.ErrorDialog) exchange.getFragmentManager()
                    .findFragmentByTag("AccountCheckStgDialog")).getDialog();
            assertEquals(exchange.getString(R.string.account_setup_failed_dlg_auth_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(exchange).getNextStartedActivity());

            type(exchange, R.id.account_password, "secret");
            exchange.findViewById(R.id.next).performClick();
            intent = awaitStarted(exchange, AccountSetupNames.class);
            AccountSetupNames names = Robolectric.buildActivity(AccountSetupNames.class, intent).setup().get();
            names.findViewById(R.id.next).performClick();
            awaitStarted(names, AccountListActivity.class);

            Account account = savedAccount("alice@corp.example");
            AccountInfo incoming = AccountInfoReader.decodeStoreUri(account.getStoreUri());
            assertEquals("EAS alice@corp.example 127.0.0.1:" + server.port() + " NONE", incoming.type + " "
                    + incoming.username + " " + incoming.host + ":" + incoming.port + " " + incoming.connectionSecurity);
            assertEquals(account.getStoreUri(), account.getTransportUri());
            LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
            await("the inbox sync", () -> {
                try {
                    return inbox.exists() && inbox.getMessage(hello.serverId) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertTrue(inbox.getMessage(hello.serverId).hasAttachments());
            List<String> folders = new ArrayList<String>();
            for (LocalFolder folder : account.getLocalStore().getFolders(false)) {
                folders.add(folder.getName());
            }
            assertTrue(folders.toString(), folders.containsAll(Arrays.asList("INBOX", "Drafts", "Trash", "Sent")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceManagementConfigurationSetsUpThePickedAddress() throws Exception {
        Robolectric.setupContentProvider(ByodInfoProvider.class, "com.qihoo360.byod.info");
        ByodInfoProvider.putEmailConfig("bob@loopback.test", "{\"activeSyncServerType\":\"IMAP\","
                + "\"currentEmail\":\"bob@loopback.test\",\"activeSyncServer\":\"127.0.0.1\",\"activeSyncServerPort\":3143,"
                + "\"smtpServer\":\"127.0.0.1\",\"smtpServerPort\":3025}");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AccountSetupLogin.launchTianjiIfNeeded(home, "bob@loopback.test"));
        assertFalse(AccountSetupLogin.launchTianjiIfNeeded(home, "bob@loopback.test"));

        Intent intent = awaitStarted(home, AccountSetupLogin.class);
        AccountSetupLogin login = Robolectric.buildActivity(AccountSetupLogin.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@loopback.test", login.emailAddressInput.getText().toString());
        type(login, R.id.emailPassword, "secret");
        login.findViewById(R.id.add_account).performClick();

        awaitStarted(login, AccountListActivity.class);
        assertTrue(savedAccount("bob@loopback.test").isServerConfigLocked());
        ByodInfoProvider.clear();
    }

    /** Pulls the folder list down and waits until the check has ended and the indicator is gone. */
    private static void refresh(Activity list) throws InterruptedException {
        // an earlier refresh's indicator stays for at least two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((PullToRefreshListView) list.findViewById(R.id.list)).setRefreshing();
        View progress = list.findViewById(R.id.pull_to_refresh_progress);
        await("the refresh", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress.getVisibility() == View.GONE;
        });
    }

    @Test
    public void aPasswordTheServerRefusesOnRefreshIsAskedForAgain() throws Exception {
        AccountManager manager = AccountManager.getInstance(app);
        Account account = manager.newAccount();
        account.setEmail("bob@loopback.test");
        account.setPassword("old");
        account.setStoreUri("imap://bob%40loopback.test:old@127.0.0.1:3143");
        account.setTransportUri("smtp://bob%40loopback.test:old@127.0.0.1:3025");
        account.save(manager);
        LocalSearch search = new LocalSearch("INBOX");
        search.addAccountUuid(account.getUuid());
        search.addAllowedFolder("INBOX");
        Activity list = Robolectric.buildActivity(ConversationListActivity.class, ConversationListActivity.createIntent(
                app, account.getUuid(), true, "INBOX", "收件箱", search)).setup().get();

        refresh(list);
        await("the password dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_password) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("bob@loopback.test", ((TextView) dialog.findViewById(R.id.tv_email)).getText().toString());
        assertTrue(manager.getAccount(account.getUuid()).isInvalid());
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret");
        dialog.findViewById(R.id.finish).performClick();
        assertFalse(dialog.isShowing());

        GreenMailUtil.sendTextEmailTest("bob@loopback.test", "carol@example.com", "Welcome back", "Hi");
        LocalFolder inbox = manager.getAccount(account.getUuid()).getLocalStore().getFolder("INBOX");
        refresh(list);
        await("the synced message", () -> inbox.getMessageCount() == 1);
        manager.resetAccounts();
        Account saved = manager.getAccount(account.getUuid());
        assertEquals("secret", saved.getPassword());
        assertEquals("secret", AccountInfoReader.decodeStoreUri(saved.getStoreUri()).password);
    }
}
