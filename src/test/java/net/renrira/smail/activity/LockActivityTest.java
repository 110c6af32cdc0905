package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.MailVerifyActivity;
import net.renrira.smail.activity.setup.MailboxGesturelockSetupActivity;
import net.renrira.smail.crypto.AppLock;

/** The gesture lock: set a pattern, lock in the background, verify, forget it, clear it. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
	private Activity host;

	@Before
	public void setUp() {
		AppLock.resetLockState();
		AppLock.disable();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void patternIsSetAskedForAndCleared() throws Exception {
		AccountManager.getInstance(host).newAccount();
		LockActivity setup = Robolectric.buildActivity(LockActivity.class).setup().get();
		draw(setup, 1, 2);
		assertNull("a pattern of 2 dots was taken", setup.firstDraft);
		draw(setup, 1, 4, 7, 8);
		draw(setup, 1, 4, 7, 8);
		waitFor(setup::isFinishing);
		assertTrue(AppLock.isPasswordSet());
		assertTrue(AppLock.isEnabled());

		goToBackground();
		// Back in front, a K9Activity screen asks for the pattern.
		MailboxGesturelockSetupActivity screen = Robolectric.buildActivity(MailboxGesturelockSetupActivity.class).setup().get();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LockActivity.VERIFY_REQUEST_CODE, asked.requestCode);
		LockActivity verify = Robolectric.buildActivity(LockActivity.class, asked.intent).setup().get();
		draw(verify, 1, 2, 3, 6);
		assertFalse(verify.isFinishing());
		assertFalse(AppLock.isEnabled());
		assertEquals(4, Secmail.getGestureAttemptsLeft());
		draw(verify, 1, 4, 7, 8);
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertTrue(AppLock.isEnabled());
		assertEquals(5, Secmail.getGestureAttemptsLeft());

		draw(open(LockMode.ClearPass), 1, 4, 7, 8);
		waitFor(() -> !AppLock.isPasswordSet());
		goToBackground();
		screen = Robolectric.buildActivity(MailboxGesturelockSetupActivity.class).setup().get();
		assertNull("the lock screen came after clearing", shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void fiveFailuresNeedTheMailPassword() throws Exception {
		Account account = AccountManager.getInstance(host).newAccount();
		account.setEmail("user@example.com");
		account.setStoreUri("imap+ssl+://user%40example.com:secret@imap.example.com:993");
		AppLock.setCredentials(null, "1478");
		AppLock.disable();

		LockActivity verify = open(LockMode.VerifyPass);
		for (int i = 0; i < 5; i++) {
			draw(verify, 3, 2, 1, 4);
		}
		assertEquals(0, Secmail.getGestureAttemptsLeft());
		assertFalse(verify.findViewById(R.id.lock_pattern).isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		Dialog lockedDialog = ((DialogFragment) verify.getFragmentManager().findFragmentByTag(LockActivity.DIALOG_TAG)).getDialog();
		lockedDialog.onBackPressed();
		assertTrue(lockedDialog.isShowing());

		// Opened again, the lock screen goes straight to the mail password.
		LockActivity locked = open(LockMode.VerifyPass);
		ShadowActivity.IntentForResult started = shadowOf(locked).getNextStartedActivityForResult();
		assertEquals(MailVerifyActivity.class.getName(), started.intent.getComponent().getClassName());
		MailVerifyActivity mailVerify = Robolectric.buildActivity(MailVerifyActivity.class, started.intent).setup().get();
		EditText password = (EditText) mailVerify.findViewById(R.id.txv_passwd);
		password.setText("wrong");
		mailVerify.findViewById(R.id.btn_veriry).performClick();
		assertFalse(mailVerify.isFinishing());
		password.setText("secret");
		mailVerify.findViewById(R.id.btn_veriry).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(mailVerify).getResultCode());
		assertFalse(AppLock.isPasswordSet());
		assertEquals(5, Secmail.getGestureAttemptsLeft());

		shadowOf(locked).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(locked.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(locked).getResultCode());
	}

	private LockActivity open(LockMode mode) {
		LockActivity.launch(host, mode);
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		// Only verifying is started for a result.
		assertEquals(mode == LockMode.VerifyPass ? LockActivity.VERIFY_REQUEST_CODE : -1, started.requestCode);
		return Robolectric.buildActivity(LockActivity.class, started.intent).setup().get();
	}

	/** Draws through the dots numbered 1 to 9 row by row, on a 300 x 300 view. */
	private static void draw(LockActivity activity, int... dots) {
		View view = activity.findViewById(R.id.lock_pattern);
		view.layout(0, 0, 300, 300);
		for (int i = 0; i < dots.length; i++) {
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, dots[i]);
		}
		touch(view, MotionEvent.ACTION_UP, dots[dots.length - 1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, int dot) {
		long now = SystemClock.uptimeMillis();
		float x = ((dot - 1) % 3) * 100 + 50;
		float y = ((dot - 1) / 3) * 100 + 50;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** As when the user leaves the app: no process of it stays in the foreground. */
	private static void goToBackground() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), 1, new String[] {context.getPackageName()});
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(info));
		AppLock.lockIfAppBackground();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
