package net.renrira.smail;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;

import net.renrira.smail.crypto.AppLock;
import net.renrira.smail.crypto.CertManager;
import net.renrira.smail.crypto.LocalSecurity;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.MailMessage;

/**
 * The Application. Holds the app-wide settings and flags (saved with save, read back by load from
 * the account manager's preferences), runs a background looper, and starts the local security and
 * the app lock.
 */
public class Secmail extends Application {

	/** Content provider of the device-management app that holds the secure-space contacts. */
	private static final String BYOD_AUTHORITY = "com.qihoo360.byod.info";

	public static boolean DEBUG = false;

	public static final String[] ACCEPTABLE_ATTACHMENT_VIEW_TYPES = { "*/*" };
	public static final String[] UNACCEPTABLE_ATTACHMENT_VIEW_TYPES = {};
	public static final String[] ACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES = { "*/*" };
	public static final String[] UNACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES = {};

	/** Failed logins in a row; from five on the login asks for a check code. */
	public static int authFailedCount = 0;
	/** Started once by the next message list, then cleared. */
	public static Intent pendingLaunchIntent;
	/** Messages being decrypted in the background, keyed by account uuid + message uid. */
	public static final Map<String, MailMessage> decryptingMessages = new ConcurrentHashMap<String, MailMessage>();
	/** Root of the secure storage space, or null when the app does not run in one. */
	public static String storageRootPath;
	/** Where attachments are saved, ending with a separator: the secure root, else external storage. */
	public static String attachmentRootPath;

	private static Secmail app;
	private static Handler backgroundHandler;
	private static BroadcastReceiver screenOffReceiver;

	// Saved settings (save/load).
	private static boolean liteMode = false;
	private static boolean businessVersion = false;
	private static String securityType = "wosign";
	private static boolean useVolumeKeysForListNavigation = false;
	private static boolean showContactName = false;
	private static boolean userExperienceEnabled = false;
	private static boolean accountResetPending = false;
	private static int gestureAttemptsLeft = 5;
	private static String cachedUpdateInfo;
	private static long lastUpdateCheckTime = 0;
	private static String updateInfoVersion;
	/** New mail raises a notification, with sound and/or vibration. */
	private static boolean mailAlarm = true;
	private static boolean mailAlarmSound = true;
	private static boolean mailAlarmVibrate = false;

	// This run only.
	private static boolean accountSetupRunning = false;
	private static boolean updateCheckDisabled = false;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		screenOffReceiver = null; // a receiver of an earlier process's app is not registered here
		load(AccountManager.getInstance(this).getPreferences());
		LocalSecurity.initialize(this);
		CertManager.setContext(this);
		AppLock.init(this);

		BlockingQueue<Handler> handlerQueue = new SynchronousQueue<Handler>();
		Thread looperThread = new Thread(new HandlerQueueRunnable(this, handlerQueue), "secmail-background");
		looperThread.setDaemon(true);
		looperThread.start();
		try {
			backgroundHandler = handlerQueue.take();
		} catch (InterruptedException e) {
			Logger.e("secmail", "Background looper did not start", e);
		}
		updateServices(this);
	}

	public static Secmail getInstance() {
		return app;
	}

	public static synchronized void save(SharedPreferences.Editor editor) {
		editor.putBoolean("enableDebugLogging", DEBUG);
		editor.putBoolean("liteMode", liteMode);
		editor.putBoolean("businessVersion", businessVersion);
		editor.putString("securityType", securityType);
		editor.putString("storageRootPath", storageRootPath);
		editor.putBoolean("useVolumeKeysForListNavigation", useVolumeKeysForListNavigation);
		editor.putBoolean("showContactName", showContactName);
		editor.putBoolean("userExperience", userExperienceEnabled);
		editor.putBoolean("accountResetPending", accountResetPending);
		editor.putInt("gestureAttemptsLeft", gestureAttemptsLeft);
		editor.putString("updateInfo", cachedUpdateInfo);
		editor.putLong("lastUpdateCheckTime", lastUpdateCheckTime);
		editor.putString("updateInfoVersion", updateInfoVersion);
		editor.putBoolean("mailAlarm", mailAlarm);
		editor.putBoolean("mailAlarmSound", mailAlarmSound);
		editor.putBoolean("mailAlarmVibrate", mailAlarmVibrate);
	}

	public static synchronized void load(SharedPreferences prefs) {
		DEBUG = prefs.getBoolean("enableDebugLogging", false);
		liteMode = prefs.getBoolean("liteMode", false);
		businessVersion = prefs.getBoolean("businessVersion", false);
		securityType = prefs.getString("securityType", "wosign");
		storageRootPath = prefs.getString("storageRootPath", null);
		useVolumeKeysForListNavigation = prefs.getBoolean("useVolumeKeysForListNavigation", false);
		showContactName = prefs.getBoolean("showContactName", false);
		userExperienceEnabled = prefs.getBoolean("userExperience", false);
		accountResetPending = prefs.getBoolean("accountResetPending", false);
		gestureAttemptsLeft = prefs.getInt("gestureAttemptsLeft", 5);
		cachedUpdateInfo = prefs.getString("updateInfo", null);
		lastUpdateCheckTime = prefs.getLong("lastUpdateCheckTime", 0);
		updateInfoVersion = prefs.getString("updateInfoVersion", null);
		mailAlarm = prefs.getBoolean("mailAlarm", true);
		mailAlarmSound = prefs.getBoolean("mailAlarmSound", true);
		mailAlarmVibrate = prefs.getBoolean("mailAlarmVibrate", false);

		String root = isSecureMode() ? storageRootPath : Environment.getExternalStorageDirectory().getPath();
		attachmentRootPath = root.endsWith(File.separator) ? root : root + File.separator;
	}

	/** Writes the settings in the background after a setter changed one. */
	private static void persist() {
		if (app != null) {
			SharedPreferences.Editor editor = AccountManager.getInstance(app).getPreferences().edit();
			save(editor);
			editor.apply();
		}
	}

	/**
	 * Arms the app's background receivers while accounts exist and drops them when the last one is
	 * gone: when the screen goes off without a secure keyguard, the app lock locks. The automatic
	 * mail check (MailCheckReceiver) repeats at the shortest interval the accounts have, and stops
	 * while none has one ("never" is -1).
	 */
	public static synchronized void updateServices(Context context) {
		Account[] accounts = AccountManager.getInstance(context).getAccounts();
		boolean hasAccounts = accounts.length > 0;
		if (hasAccounts && screenOffReceiver == null) {
			screenOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					AppLock.lockIfKeyguardInsecure();
				}
			};
			app.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, backgroundHandler);
		} else if (!hasAccounts && screenOffReceiver != null) {
			app.unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
		int minutes = Integer.MAX_VALUE;
		for (Account account : accounts) {
			if (account.getAutomaticCheckIntervalMinutes() > 0) {
				minutes = Math.min(minutes, account.getAutomaticCheckIntervalMinutes());
			}
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent check = PendingIntent.getBroadcast(context, 0, new Intent(context, MailCheckReceiver.class), 0);
		if (minutes < Integer.MAX_VALUE) {
			long interval = minutes * 60 * 1000L;
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
					interval, check);
		} else {
			alarmManager.cancel(check);
		}
	}

	/** Shows the unread count on the launcher icon, for launchers that take the badge broadcast. */
	public static void refreshBadgeCount(int unreadCount) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badge.putExtra("badge_count", unreadCount);
		badge.putExtra("badge_count_package_name", app.getPackageName());
		badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		app.sendBroadcast(badge);
	}

	/** Text for display; resource strings come already in the user's language. */
	public static String translate(String text) {
		return text;
	}

	/** The intent action to use for the given action name. */
	public static String resolveAction(String action) {
		return action;
	}

	public static boolean isLiteMode() {
		return liteMode;
	}

	public static boolean isBusinessVersion() {
		return businessVersion;
	}

	/** "ibc" for IBC mail encryption, otherwise S/MIME with WoSign certificates. */
	public static String getSecurityType() {
		return securityType;
	}

	/** The secure-space contacts come from the device-management app, when it is installed. */
	public static boolean isLanxinEnabled() {
		return app.getPackageManager().resolveContentProvider(BYOD_AUTHORITY, 0) != null;
	}

	/** The app runs in a secure storage space: files stay under its root and images in the app. */
	public static boolean isSecureMode() {
		return !TextUtils.isEmpty(storageRootPath);
	}

	public static boolean useVolumeKeysForListNavigation() {
		return useVolumeKeysForListNavigation;
	}

	public static boolean showContactName() {
		return showContactName;
	}

	public static boolean isMailAlarmEnabled() {
		return mailAlarm;
	}

	/** The alarm settings are saved by the alarm settings screen. */
	public static void setMailAlarmEnabled(boolean enabled) {
		mailAlarm = enabled;
	}

	public static boolean isMailAlarmSound() {
		return mailAlarmSound;
	}

	public static void setMailAlarmSound(boolean sound) {
		mailAlarmSound = sound;
	}

	public static boolean isMailAlarmVibrate() {
		return mailAlarmVibrate;
	}

	public static void setMailAlarmVibrate(boolean vibrate) {
		mailAlarmVibrate = vibrate;
	}

	public static boolean isUserExperienceEnabled() {
		return userExperienceEnabled;
	}

	public static synchronized void setUserExperienceEnabled(boolean enabled) {
		userExperienceEnabled = enabled;
		persist();
	}

	public static boolean isAccountResetPending() {
		return accountResetPending;
	}

	public static synchronized void setAccountResetPending(boolean pending) {
		accountResetPending = pending;
		persist();
	}

	public static void setAccountSetupRunning(boolean running) {
		accountSetupRunning = running;
	}

	public static int getGestureAttemptsLeft() {
		return gestureAttemptsLeft;
	}

	public static synchronized void setGestureAttemptsLeft(int attempts) {
		gestureAttemptsLeft = attempts;
		persist();
	}

	/** The last update description fetched (JSON), or null. */
	public static String getCachedUpdateInfo() {
		return cachedUpdateInfo;
	}

	public static synchronized void setCachedUpdateInfo(String info) {
		cachedUpdateInfo = info;
		persist();
	}

	public static long getLastUpdateCheckTime() {
		return lastUpdateCheckTime;
	}

	public static synchronized void setLastUpdateCheckTime(long time) {
		lastUpdateCheckTime = time;
		persist();
	}

	/**
	 * Drops the cached update description and the check time once the installed version differs
	 * from the one they were fetched for, so that an update just installed is not offered again.
	 */
	public static synchronized void initUpdateState() {
		String version = NetworkHelper.getVersionName(app);
		if (!TextUtils.equals(version, updateInfoVersion)) {
			cachedUpdateInfo = null;
			lastUpdateCheckTime = 0;
			updateInfoVersion = version;
		}
	}

	/** The offered update is not newer than the installed version: forget it. */
	public static synchronized void clearUpdateFlag() {
		cachedUpdateInfo = null;
		persist();
	}

	/** The installer is about to replace the app: no further update checks in this run. */
	public static void prepareForInstall() {
		updateCheckDisabled = true;
	}

	public static boolean isUpdateCheckDisabled() {
		return liteMode || updateCheckDisabled;
	}
}
