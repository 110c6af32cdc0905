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
}
