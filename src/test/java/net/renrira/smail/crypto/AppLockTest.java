package net.renrira.smail.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When the unlocked app locks again: screen off without a secure keyguard, or the app in the background. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void unlock() throws Exception {
		AppLock.init(app);
		AppLock.resetLockState();
		AppLock.setCredentials(null, "2580");
		AppLock.setPassword("2580");
		assertTrue(AppLock.isEnabled());
	}

	private void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	@Test
	public void locksOnAnInsecureKeyguardAndInTheBackground() throws Exception {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		unlock();
		shadowOf(keyguard).setIsKeyguardSecure(true);
		AppLock.lockIfKeyguardInsecure();
		assertTrue("a secure keyguard guards the app itself", AppLock.isEnabled());
		shadowOf(keyguard).setIsKeyguardSecure(false);
		AppLock.lockIfKeyguardInsecure();
		assertFalse(AppLock.isEnabled());
		try {
			LocalSecurity.encryptStringWithCachedKey("x");
			throw new AssertionError("the key stayed usable after locking");
		} catch (Exception expected) {
		}

		unlock();
		setForeground(true);
		AppLock.lockIfAppBackground();
		assertTrue(AppLock.isEnabled());
		setForeground(false);
		AppLock.lockIfAppBackground();
		assertFalse(AppLock.isEnabled());
	}
}
