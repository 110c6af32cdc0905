package net.renrira.smail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String STORE_URI = "imap+ssl+://alice%40example.com:secret@mail.example.com:993";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedSettingsLoadIntoAFreshManager() {
		AccountManager manager = new AccountManager(context);
		Account account = manager.newAccount();
		account.setEmail("alice@example.com");
		account.setStoreUri(STORE_URI);
		account.setTransportUri("smtp+ssl+://alice%40example.com:secret@mail.example.com:465");
		account.policy = new Account.Policy(5 << 20);
		account.setIbcPassword("ibc-secret");
		account.setPassword("secret");
		account.addAlarmFolder("INBOX");
		account.addAlarmFolder("Sent");
		account.setConfigJson("{\"imap\":\"mail.example.com\"}");
		account.messageFormat = MessageFormat.AUTO;
		account.save(manager);

		SharedPreferences prefs = manager.getPreferences();
		assertNotEquals(STORE_URI, prefs.getString(account.getUuid() + ".storeUri", null));
		assertNotEquals("secret", prefs.getString(account.getUuid() + ".password", null));
		assertNotEquals("ibc-secret", prefs.getString(account.getUuid() + "ibcPassword", null));

		Account loaded = new AccountManager(context).getAccount(account.getUuid());
		assertEquals("alice@example.com", loaded.getEmail());
		assertEquals(STORE_URI, loaded.getStoreUri());
		assertEquals(account.getTransportUri(), loaded.getTransportUri());
		assertEquals(0, loaded.getAccountNumber());
		assertEquals(5 << 20, loaded.policy.getMaxAttachmentSize());
		assertEquals("ibc-secret", loaded.getIbcPassword());
		assertEquals("secret", loaded.getPassword());
		assertEquals(Arrays.asList("INBOX", "Sent"), loaded.getAlarmFolders());
		assertEquals(account.getConfigJson(), loaded.getConfigJson());
		assertTrue(loaded.isServerConfigLocked());
		assertEquals(MessageFormat.AUTO, loaded.messageFormat);
	}

	@Test
	public void deletingTheDefaultAccountFallsBackToTheNextOne() {
		AccountManager manager = new AccountManager(context);
		Account first = manager.newAccount();
		first.save(manager);
		Account second = manager.newAccount();
		second.save(manager);
		assertEquals(1, second.getAccountNumber());
		manager.setDefaultAccount(first);

		manager.deleteAccount(first);

		AccountManager reloaded = new AccountManager(context);
		assertEquals(1, reloaded.getAccounts().length);
		assertSame(reloaded.getAccount(second.getUuid()), reloaded.getDefaultAccount());
		for (String key : reloaded.getPreferences().getAll().keySet()) {
			assertFalse(key, key.startsWith(first.getUuid()));
		}
	}
}
