package net.renrira.smail.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Secmail;

/** The app's start (Secmail.onCreate) leaves the local encryption and the app lock working. */
@RunWith(RobolectricTestRunner.class)
public class LocalSecurityTest {

	@Test
	public void storedSecretsRoundTrip() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Secmail);
		String uri = "imap+ssl+://user%40example.com:secret@imap.example.com:993";

		String stored = LocalSecurity.encryptString(uri, null);

		assertNotEquals(uri, stored);
		assertEquals(uri, LocalSecurity.decryptString(stored, null));
	}

	@Test
	public void lockRejectsAWrongPattern() throws Exception {
		AppLock.setCredentials(null, "1478");
		AppLock.disable();
		assertTrue(AppLock.isPasswordSet());

		try {
			AppLock.setPassword("1236");
			fail("a wrong pattern unlocked the app");
		} catch (Exception expected) {
			assertFalse(AppLock.isEnabled());
		}
		AppLock.setPassword("1478");
		assertTrue(AppLock.isEnabled());
	}

	@Test
	public void theDataKeyIsWrappedByTheLockPassword() throws Exception {
		AppLock.resetLockState();
		LocalSecurity.clearCachedKey();
		String stored = LocalSecurity.encryptStringWithCachedKey("mail body");

		LocalSecurity.changePassword(null, "1478");
		LocalSecurity.clearCachedKey();
		assertTrue(LocalSecurity.isEncrypted());
		for (String wrong : new String[] { null, "1236" }) {
			try {
				LocalSecurity.unlockWithPassword(wrong);
				fail("unlocked with " + wrong);
			} catch (Exception expected) {
			}
		}
		try {
			LocalSecurity.decryptStringWithCachedKey(stored);
			fail("the wrapped key was used without the password");
		} catch (Exception expected) {
		}
		LocalSecurity.unlockWithPassword("1478");
		assertEquals("mail body", LocalSecurity.decryptStringWithCachedKey(stored));

		LocalSecurity.changePassword("1478", "9632");
		LocalSecurity.clearCachedKey();
		try {
			LocalSecurity.unlockWithPassword("1478");
			fail("the old password still unlocks");
		} catch (Exception expected) {
		}
		LocalSecurity.unlockWithPassword("9632");
		assertEquals("mail body", LocalSecurity.decryptStringWithCachedKey(stored));

		LocalSecurity.changePassword("9632", null);
		LocalSecurity.clearCachedKey();
		assertFalse(LocalSecurity.isEncrypted());
		assertEquals("mail body", LocalSecurity.decryptStringWithCachedKey(stored));
	}
}
