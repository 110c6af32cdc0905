/*
 * Turns pushed JSON server settings into config objects through ProviderRegistry, then checks the
 * set-up URIs and usernames they produce and how they rewrite an existing account. The registry's
 * list of configs is static and shared, so each test clears it afterwards. The json helper feeds
 * one ssl flag and one trust flag into both the ActiveSync and the general fields.
 */
package net.renrira.smail.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.activity.setup.ProviderInfo;

/** Server settings pushed by the device-management app as JSON, turned into set-up and account URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProviderConfigTest {

	private static String json(String type, String server, int port, int ssl, int trustAll) {
		// The email is padded with spaces, and the asserts expect it trimmed; "CORP" is the only
		// upper-case occurrence, which the last setup case relies on.
		return "{\"activeSyncServerType\":\"" + type + "\",\"currentEmail\":\" amy@corp.example \","
				+ "\"activeSyncServer\":\"" + server + "\",\"activeSyncServerPort\":" + port
				+ ",\"activeSyncServerUsingSSL\":" + ssl + ",\"activeSyncServerTrustAllCert\":" + trustAll
				+ ",\"smtpServer\":\"smtp.corp.example\",\"smtpServerPort\":25,\"smtpUsingSSL\":0"
				+ ",\"usingSSL\":" + ssl + ",\"trustAllCert\":" + trustAll + ",\"domain\":\"CORP\"}";
	}

	@After
	public void clearConfigs() {
		// The registry's configs outlive a test, so they are emptied to keep one test's configs
		// out of the next.
		ProviderRegistry.getConfigs().clear();
	}

	@Test
	public void serverTypePicksTheConfigKind() {
		assertTrue(ProviderRegistry.parseConfig(json("IMAP", "imap.corp.example", 993, 1, 0)) instanceof ImapConfig);
		// The type is trimmed before matching, an empty type gives an Exchange config, and text
		// that is not JSON gives null.
		assertTrue(ProviderRegistry.parseConfig(json(" POP3 ", "pop.corp.example", 995, 1, 0)) instanceof Pop3Config);
		assertTrue(ProviderRegistry.parseConfig(json("", "mail.corp.example", 0, 1, 0)) instanceof ExchangeConfig);
		assertNull(ProviderRegistry.parseConfig("{not json"));
	}

	@Test
	public void setupUrisFollowTheSslAndTrustFlags() {
		ProviderInfo info = new ProviderInfo();
		ProviderRegistry.parseConfig(json("IMAP", "imap.corp.example", 993, 1, 0)).applyToAccountSetup(info);
		// The domain comes from the part of the trimmed email after "@".
		assertEquals("corp.example", info.domain);
		// With SSL on and trust-all off the scheme ends in "+": "imap+ssl+".
		assertEquals(URI.create("imap+ssl+://imap.corp.example:993"), info.incomingUri);
		assertEquals(URI.create("smtp://smtp.corp.example:25"), info.outgoingUri);
		assertEquals(Collections.singletonList("$email"), info.incomingUsernames);

		ProviderRegistry.parseConfig(json("POP3", "pop.corp.example", 995, 1, 1)).applyToAccountSetup(info);
		// With trust-all on the POP3 scheme has no trailing "+", and this case fills the
		// incomingUris list.
		assertEquals(Collections.singletonList(URI.create("pop3+ssl://pop.corp.example:995")), info.incomingUris);

		ProviderRegistry.parseConfig(json("EAS", "mail.corp.example", 0, 1, 1)).applyToAccountSetup(info);
		// Port 0 leaves the port out of the URI, and the outgoing URI is the same as the incoming
		// one.
		assertEquals(URI.create("eas+ssl://mail.corp.example"), info.incomingUri);
		assertEquals(info.incomingUri, info.outgoingUri);
		// A non-empty domain prefixes the username with "CORP\".
		assertEquals("CORP\\$email", info.incomingUsername);
		assertEquals("CORP\\$email", info.outgoingUsername);

		// The case-sensitive replace empties only the domain field, so the username loses its
		// prefix, and ssl 0 gives plain "eas".
		ProviderRegistry.parseConfig(json("EAS", "mail.corp.example", 0, 0, 0).replace("CORP", ""))
				.applyToAccountSetup(info);
		assertEquals(URI.create("eas://mail.corp.example"), info.incomingUri);
		assertEquals("$email", info.incomingUsername);
	}

	@Test
	public void pushedConfigChangesOnlyAnAccountOfTheSameProtocol() {
		AccountManager manager = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		Account account = manager.newAccount();
		account.setEmail("amy@corp.example");
		account.setStoreUri("pop3://amy%40corp.example:pw:PLAIN@pop.old.example:110");
		account.setTransportUri("smtp://amy%40corp.example:pw:PLAIN@smtp.old.example:25");
		// With no configs the account is reported as NOT_FOUND.
		assertEquals(ChangeType.NOT_FOUND, ProviderRegistry.applyConfig(account));

		ProviderRegistry.getConfigs().add(ProviderRegistry.parseConfig(json("IMAP", "imap.corp.example", 993, 1, 0)));
		// An IMAP config against a POP3 account is reported as a protocol change.
		assertEquals(ChangeType.PROTOCOL_CHANGE, ProviderRegistry.applyConfig(account));

		ProviderRegistry.getConfigs().clear();
		String pop = json("POP3", "pop.corp.example", 995, 1, 0);
		ProviderRegistry.getConfigs().add(ProviderRegistry.parseConfig(pop));
		assertEquals(ChangeType.CHANGED, ProviderRegistry.applyConfig(account));
		AccountInfo store = AccountInfoReader.decodeStoreUri(account.getStoreUri());
		// SSL on with trust-all off gives "pop3+ssl+". Host and port come from the config, while
		// the username (decoded from %40) and password are kept from the old URI.
		assertEquals("pop3+ssl+", URI.create(account.getStoreUri()).getScheme());
		assertEquals("pop.corp.example", store.host);
		assertEquals(995, store.port);
		assertEquals("amy@corp.example", store.username);
		assertEquals("pw", store.password);
		AccountInfo transport = AccountInfoReader.decodeStoreUri(account.getTransportUri());
		assertEquals("smtp.corp.example", transport.host);
		assertEquals("pw", transport.password);
		// The raw JSON is stored on the account, and applying the same config again reports
		// NO_CHANGE.
		assertEquals(pop, account.getConfigJson());
		assertEquals(ChangeType.NO_CHANGE, ProviderRegistry.applyConfig(account));
	}
}
