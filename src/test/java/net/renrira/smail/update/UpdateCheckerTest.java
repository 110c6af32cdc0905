/*
 * Checks when UpdateChecker goes to the update server, using a local UpdateServer whose address is
 * passed in through the secmail.update.server system property and whose request log is counted.
 * The cached description and the last-check time kept in Secmail decide whether a check reaches
 * the network. daysBetween is checked separately for counting calendar days rather than 24-hour
 * spans.
 */
package net.renrira.smail.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.renrira.smail.Secmail;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.stubs.UpdateServer;

/** The update server is asked at most once a calendar day while a description is cached. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	/**
	 * One day in milliseconds; 24 * 3600 is an int (86,400), and multiplying by 1000L makes the
	 * result a long, so later multiples such as 2 * DAY cannot overflow.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private Application app;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new UpdateServer();
		// Points the checker at the local server; tearDown clears the property so it does not
		// reach other tests.
		System.setProperty("secmail.update.server", server.baseUrl());
		// The Robolectric shadow reports a connected Wi-Fi network as the active one.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("secmail.update.server");
	}

	@Test
	public void serverIsAskedAgainOnlyOnALaterDay() {
		UpdateChecker checker = new UpdateChecker(app, null);
		Secmail.setCachedUpdateInfo(RequestFileInfoTest.json(99, ""));
		// A check is recorded as made just now while a description is cached, so the call returns
		// null and the server sees no request.
		Secmail.setLastUpdateCheckTime(System.currentTimeMillis());
		assertNull(checker.checkUpdate());
		assertEquals(0, server.requests.size());

		// Two days back is an earlier calendar day, so exactly one request goes out.
		Secmail.setLastUpdateCheckTime(System.currentTimeMillis() - 2 * DAY);
		checker.checkUpdate();
		assertEquals(1, server.requests.size());

		// Without a cached description the day rule does not hold the check back.
		Secmail.setCachedUpdateInfo(null);
		// The last-check time is same-day again, yet the count rises to 2 because nothing is
		// cached.
		Secmail.setLastUpdateCheckTime(System.currentTimeMillis());
		checker.checkUpdate();
		assertEquals(2, server.requests.size());
	}

	@Test
	public void aForcedVersionGetsTheCachedDescriptionWithoutAsking() {
		UpdateChecker checker = new UpdateChecker(app, null);
		// Putting the app's own version name into forceupdate places the running version in the
		// forced range.
		String version = NetworkHelper.getVersionName(app);
		Secmail.setCachedUpdateInfo(RequestFileInfoTest.json(99, version));
		Secmail.setLastUpdateCheckTime(System.currentTimeMillis());
		// The cached description comes back valid with versionCode 99 even though the check is
		// same-day and no request is made.
		RequestFileInfo forced = checker.checkUpdate();
		assertTrue(forced.valid);
		assertEquals(99, forced.versionCode);
		assertEquals(0, server.requests.size());
	}

	@Test
	public void daysBetweenCountsCalendarDaysAcrossYears() {
		// 00:01 and 23:59 on one date count 0 days, while 23:59 and 00:01 on the next date count
		// 1, though they are only two minutes apart.
		assertEquals(0, UpdateChecker.daysBetween(new GregorianCalendar(2024, Calendar.MARCH, 5, 0, 1).getTime(),
				new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 59).getTime()));
		assertEquals(1, UpdateChecker.daysBetween(new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 59).getTime(),
				new GregorianCalendar(2024, Calendar.MARCH, 6, 0, 1).getTime()));
		// Crossing a year boundary at the same hour counts 1, and one year apart with no leap day
		// in between counts 365.
		assertEquals(1, UpdateChecker.daysBetween(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 12, 0).getTime(),
				new GregorianCalendar(2025, Calendar.JANUARY, 1, 12, 0).getTime()));
		assertEquals(365, UpdateChecker.daysBetween(new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 0).getTime(),
				new GregorianCalendar(2025, Calendar.MARCH, 5, 12, 0).getTime()));
	}
}
