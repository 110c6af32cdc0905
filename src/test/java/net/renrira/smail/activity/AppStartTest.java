package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.byod.info.ByodInfoProvider;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.activity.setup.DisclaimerActivity;
import net.renrira.smail.mail.AccountInfoReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static String nextScreen(AppStart activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Robolectric draws the shown splash frame by frame, so its animation runs to the end. */
	@Test
	public void splashLeadsToAccountSetupWithoutAccount() {
		AppStart activity = Robolectric.buildActivity(AppStart.class).setup().get();

		assertEquals(AccountSetupLogin.class.getName(), nextScreen(activity));
		assertTrue(activity.isFinishing());
	}

	private static Account account(String email) {
		AccountManager manager = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		Account account = manager.newAccount();
		account.setEmail(email);
		account.setStoreUri("imap://user:password@127.0.0.1:143");
		account.setTransportUri("smtp://user:password@127.0.0.1:25");
		account.save(manager);
		return account;
	}

	@Test
	public void splashLeadsToAccountListWithAccount() {
		account("alice@example.com");
		AppStart activity = Robolectric.buildActivity(AppStart.class).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.checkContainer).getVisibility());
		assertEquals(AccountListActivity.class.getName(), nextScreen(activity));
	}

	private static String imapConfig(int port) {
		return "{\"activeSyncServerType\":\"IMAP\",\"currentEmail\":\"bob@corp.example\",\"activeSyncServer\":"
				+ "\"127.0.0.1\",\"activeSyncServerPort\":" + port + ",\"smtpServer\":\"127.0.0.1\",\"smtpServerPort\":25}";
	}

	@Test
	public void aPushedServerChangeReachesTheAccountAtTheNextStart() {
		Robolectric.setupContentProvider(ByodInfoProvider.class, "com.qihoo360.byod.info");
		AccountManager manager = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		// Set up from the device-management app with port 143; the app has since pushed 993.
		Account account = account("bob@corp.example");
		account.setConfigJson(imapConfig(143));
		account.save(manager);
		ByodInfoProvider.putEmailConfig("bob@corp.example", imapConfig(993));
		try {
			Robolectric.buildActivity(AppStart.class).setup();
		} finally {
			ByodInfoProvider.clear();
		}
		manager.resetAccounts();
		assertEquals(993, AccountInfoReader.decodeStoreUri(manager.getAccount(account.getUuid()).getStoreUri()).port);
	}

	@Test
	public void theUpgradeScreenNamesTheAccountsAddress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Account account = account("alice@example.com");
		// A store file of version 0, older than the local store's.
		context.getDatabasePath(account.getUuid() + ".db").getParentFile().mkdirs();
		SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(account.getUuid() + ".db"), null).close();
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();

		UpgradeDatabases upgrade = Robolectric.buildActivity(UpgradeDatabases.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 100 && !upgrade.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("正在升级alice@example.com的数据库…",
				((TextView) upgrade.findViewById(R.id.databaseUpgradeText)).getText().toString());
	}

	@Test
	public void checkBoxAndDisclaimerBeforeAccountSetup() {
		// Not made visible, so the splash is never drawn and its animation does not end by itself.
		ActivityController<AppStart> controller = Robolectric.buildActivity(AppStart.class).create().start().resume();
		AppStart activity = controller.get();
		activity.findViewById(R.id.cb_agree).performClick();
		assertTrue(Secmail.isUserExperienceEnabled());

		activity.findViewById(R.id.btn_protocol).performClick();
		assertEquals(DisclaimerActivity.class.getName(), nextScreen(activity));
		// The animation ends while the disclaimer covers the splash: set-up waits for the return.
		controller.pause();
		activity.onStartAnimationEnd();
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.resume();
		assertEquals(AccountSetupLogin.class.getName(), nextScreen(activity));
	}
}
