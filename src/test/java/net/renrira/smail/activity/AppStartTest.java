package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.activity.setup.DisclaimerActivity;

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

	@Test
	public void splashLeadsToAccountListWithAccount() {
		AccountManager manager = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		Account account = manager.newAccount();
		account.setStoreUri("imap://user:password@127.0.0.1:143");
		account.setTransportUri("smtp://user:password@127.0.0.1:25");
		account.save(manager);
		AppStart activity = Robolectric.buildActivity(AppStart.class).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.checkContainer).getVisibility());
		assertEquals(AccountListActivity.class.getName(), nextScreen(activity));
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
