/*
 * Runs the update flow end to end against a local UpdateServer that serves a 64 KB random package.
 * It covers an update check whose reply cannot be decrypted, a download paused and resumed through
 * the about screen's dialog, and the service refusing a package whose checksum does not match.
 * Progress is read from DownloadDao records and from the server's request log. waitFor drives the
 * main looper while the download runs in the background. FileDownloader's static instance is reset
 * before each test so that no download carries over from another test.
 */
package net.renrira.smail.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AppAboutActivity;
import net.renrira.smail.fragment.UpdateDownloadDialogFragment;
import net.renrira.smail.stubs.UpdateServer;

/** Update check, block download with pause and resume, checksum and install, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
	/**
	 * Path of the package on the server; ranged requests for it appear in the log as this path
	 * followed by the byte range.
	 */
	private static final String APK = "/mail/android/v2/secmail.apk";
	/**
	 * 64 KB, so a pause after 16 KB leaves most of the file still to fetch.
	 */
	private final byte[] apk = new byte[64 * 1024];
	private Application app;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fixed seed gives the same bytes on every run, so checksums and any failure repeat.
		new Random(7).nextBytes(apk);
		server = new UpdateServer();
		server.publish(APK, apk);
		System.setProperty("secmail.update.server", server.baseUrl());
		// Cleared so that sInstance can only hold the downloader this test starts; the pause test
		// reads it back.
		FileDownloader.sInstance = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
	public void checkEndsWithoutUpdateWhenTheReplyCannotBeDecrypted() throws Exception {
		server.publish("/mail/android/v2/update_smi.ini",
				UpdateServer.encryptInfo(info(APK, "00").statusMessage, "0123456789abcdef01234567".getBytes()));
		UpdateChecker checker = new UpdateChecker(app, null);
		long before = System.currentTimeMillis();

		// The placeholder key cannot decrypt the reply, so the check ends with nothing to offer.
		assertNull(checker.checkUpdate());
		// The request still went out, and the last-check time moved forward, but nothing was
		// cached.
		assertTrue(server.requests.get(0).startsWith("/mail/android/v2/update_smi.ini"));
		assertTrue(Secmail.getLastUpdateCheckTime() >= before);
		assertNull(Secmail.getCachedUpdateInfo());
	}

	@Test
	public void downloadPausesResumesFromItsRecordAndEndsInTheInstaller() throws Exception {
		// This checksum matches the served bytes, so the package passes the check.
		RequestFileInfo info = info(APK, md5(apk));
		// The server stalls after 16 KB, so the record can be caught at exactly 16 * 1024 = 16384
		// bytes.
		server.holdAfter(16 * 1024);
		UpdateDownloadDialogFragment dialog = openAbout(info);
		waitFor(() -> completeSize(info) == 16 * 1024);
		// Taken before the click so the test can wait for that downloader to finish stopping.
		FileDownloader paused = FileDownloader.sInstance;
		// The server is released only after the click, so more bytes arrive before the download
		// stops. The record must therefore end strictly between 16384 and 65536 bytes.
		click(dialog, R.id.cancle);
		server.release();
		waitFor(paused::isFinished);
		int done = completeSize(info);
		assertTrue("paused at " + done, done > 16 * 1024 && done < apk.length);

		// The progress notification opens the about screen again; the block goes on from its record.
		UpdateDownloadDialogFragment resumed = openAbout(info);
		waitFor(() -> resumed.progressBar.getProgress() == 100);
		// Exactly two ranged requests: the first from 0 to 65535, the second from the recorded
		// size to the end, so no byte is fetched twice.
		assertEquals(Arrays.asList(APK + " bytes=0-" + (apk.length - 1), APK + " bytes=" + done + "-" + (apk.length - 1)),
				blockRequests());
		assertArrayEquals(apk, Files.readAllBytes(new File(info.apkFilePath).toPath()));

		// Pressing update must start an install intent for the downloaded file.
		click(resumed, R.id.update);
		Intent install = waitFor(() -> shadowOf(resumed.getActivity()).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The data URI uses the canonical path of the file.
		assertEquals("file://" + new File(info.apkFilePath).getCanonicalPath(), install.getDataString());
		// After the install step, the DAO reports the url as new again.
		assertTrue(DownloadDao.getInstance(app).isNewUrl(info.url));
	}

	@Test
	public void serviceRefusesAPackageWithAWrongChecksum() throws Exception {
		// The checksum of a single byte cannot match the 64 KB package.
		RequestFileInfo info = info(APK, md5(new byte[] { 1 }));
		UpdateService.start(app, info);
		// The service is built from the intent that UpdateService.start queued, and then given one
		// start command.
		UpdateService service = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		// lastProgress reaching 100 means the whole file has arrived.
		waitFor(() -> service.lastProgress == 100);

		// The file is still complete on disk, so the refusal comes after the download and not in
		// place of it.
		assertArrayEquals(apk, Files.readAllBytes(new File(info.apkFilePath).toPath()));
		// The notification leads back to AppAboutActivity rather than to a VIEW install intent.
		Intent shown = shadowOf(UpdateService.progressNotification.contentIntent).getSavedIntent();
		assertFalse(Intent.ACTION_VIEW.equals(shown.getAction()));
		assertEquals(AppAboutActivity.class.getName(), shown.getComponent().getClassName());
	}

	/**
	 * Builds a valid description whose url points at the local server; only the checksum varies
	 * between tests.
	 */
	private RequestFileInfo info(String path, String checksum) {
		return new RequestFileInfo(true, "{\"url\":\"" + server.baseUrl() + path + "\",\"description\":\"fixes\","
				+ "\"checksum\":\"" + checksum + "\",\"versionCode\":99,\"versionName\":\"9.9\",\"size\":\"64 KB\","
				+ "\"forceupdate\":\"\"}");
	}

	/**
	 * Starts AppAboutActivity with the info under the update_fileinfo extra and waits until its
	 * download dialog has been attached by tag.
	 */
	private UpdateDownloadDialogFragment openAbout(RequestFileInfo info) throws Exception {
		Intent intent = new Intent(app, AppAboutActivity.class).putExtra("update_fileinfo", info);
		AppAboutActivity about = Robolectric.buildActivity(AppAboutActivity.class, intent).setup().get();
		return waitFor(() -> (UpdateDownloadDialogFragment) about.getFragmentManager()
				.findFragmentByTag("UpdateDownloadDialogFragment"));
	}

	/**
	 * Keeps only the log entries that carry a byte range, which drops the update check and any
	 * other plain request.
	 */
	private List<String> blockRequests() {
		List<String> blocks = new ArrayList<String>();
		for (String request : server.requests) {
			if (request.contains("bytes=")) {
				blocks.add(request);
			}
		}
		return blocks;
	}

	/**
	 * Returns the first record's completed size, or -1 while no record exists yet, so waitFor
	 * keeps polling.
	 */
	private int completeSize(RequestFileInfo info) {
		List<DownloadInfo> blocks = DownloadDao.getInstance(app).queryByUrl(info.url);
		return blocks.isEmpty() ? -1 : blocks.get(0).getCompleteSize();
	}

	/**
	 * Idling the main looper after the click runs any UI work that the click posted.
	 */
	private static void click(DialogFragment dialog, int id) {
		dialog.getDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lower-case hex MD5; the mask turns each signed byte into 0..255, so -1 prints as ff and
	 * every byte gives two digits.
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** Runs the main looper until the value is there (non-null, or true). */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep each, roughly ten seconds plus looper time, before
		// failing.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.call();
			// A Boolean result counts only when it is true; any other non-null value ends the
			// wait.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
