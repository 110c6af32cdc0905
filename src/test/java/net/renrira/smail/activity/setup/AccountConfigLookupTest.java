package net.renrira.smail.activity.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server settings looked up in res/xml/providers.xml and res/xml/mail_server_settings.xml. */
@RunWith(RobolectricTestRunner.class)
public class AccountConfigLookupTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void providerIsFoundByDomainOrMxIgnoringCase() {
		ProviderInfo qq = AccountConfigLookup.findProvider(context, "QQ.com");
		assertEquals("qq", qq.id);
		assertEquals(URI.create("imap+ssl+://imap.qq.com:993"), qq.incomingUri);
		assertEquals(URI.create("smtp+ssl+://smtp.qq.com:465"), qq.outgoingUri);
		assertEquals("$email", qq.incomingUsername);
		assertEquals("$email", qq.outgoingUsername);

		assertEquals("qq", AccountConfigLookup.findProvider(context, "mx2.qq.com").id);
		assertEquals("126", AccountConfigLookup.findProvider(context, "126MX01.mxmail.netease.com").id);
		assertNotNull(AccountConfigLookup.findProvider(context, "gmail.com").note);
		assertNull(AccountConfigLookup.findProvider(context, "unknown.example"));
		assertNull(AccountConfigLookup.findProvider(context, "qq"));
	}

	@Test
	public void unknownDomainDefaultsToSslImapAndSmtpHosts() {
		ProviderInfo info = AccountConfigLookup.createDefaultProvider("corp.example.org");
		assertEquals("corp", info.id);
		assertEquals("CORP", info.label);
		assertEquals("corp.example.org", info.domain);
		assertEquals(Collections.singletonList(URI.create("imap+ssl+://imap.corp.example.org")), info.incomingUris);
		assertEquals(Collections.singletonList(URI.create("smtp+ssl+://smtp.corp.example.org")), info.outgoingUris);
		assertEquals(info.incomingUris.get(0), info.incomingUri);
		assertEquals(info.outgoingUris.get(0), info.outgoingUri);
		assertEquals(Collections.singletonList("$email"), info.incomingUsernames);
		assertEquals(Collections.singletonList("$email"), info.outgoingUsernames);
	}

	@Test
	public void everyProviderDomainIsOfferedForCompletion() {
		assertArrayEquals(new String[] {"@qq.com", "@163.com", "@126.com", "@sina.com", "@gmail.com", "@outlook.com",
				"@loopback.test"}, AccountConfigLookup.getProviderDomains(context));
	}

	@Test
	public void serverHostIsTakenOnlyFromTheDomainsOwnEntry() {
		assertEquals("smtp.qq.com", AccountConfigLookup.findServerInXml(context, "qq.com", "smtp"));
		assertEquals("pop.163.com", AccountConfigLookup.findServerInXml(context, "163.COM", "pop3"));
		assertEquals("outlook.office365.com", AccountConfigLookup.findServerInXml(context, "outlook.com", "eas"));
		// qq.com has no eas entry; a later domain's must not be taken.
		assertNull(AccountConfigLookup.findServerInXml(context, "qq.com", "eas"));
		assertNull(AccountConfigLookup.findServerInXml(context, "unknown.example", "imap"));
	}
}
