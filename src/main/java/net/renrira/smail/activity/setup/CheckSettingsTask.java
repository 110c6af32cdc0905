/*
 * Background task that checks an account's incoming and outgoing server settings. The bits of
 * checkMode choose the checks: bit 1 is incoming and bit 2 is outgoing. While it runs, the task
 * writes the direction being checked and the passed-check bits into the fragment. On success it
 * marks the account checked and saves it; on failure it returns a result code. onPostExecute and
 * onProgressUpdate pass these codes to fragment.onCheckSettingsComplete, but only if the task has
 * not been cancelled.
 */
package net.renrira.smail.activity.setup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.PasswordRules;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.CertificateException2;
import net.renrira.smail.mail.InvalidConfigException;
import net.renrira.smail.mail.Transport;

/**
 * Checks the given settings to make sure that they can be used to send and receive mail.
 */
class CheckSettingsTask extends AsyncTask<Void, Integer, Integer> {
	/**
	 * Application context taken from the fragment's activity at construction, so later broadcasts
	 * don't depend on the activity.
	 */
	final Context context;
	final Application application;
	final int checkMode;
	final Account account;
	/**
	 * Receives the direction, checkedMask and singleCheck updates while the check runs, and the
	 * progress and result codes afterwards.
	 */
	final AccountCheckSettingsFragment fragment;
	/**
	 * The failure caught in checkSettings; onResult passes it to the fragment together with the
	 * error code.
	 */
	Throwable exception;

	public CheckSettingsTask(AccountCheckSettingsFragment checkSettingsFragment, int mode,
							 Account account1) {
		fragment = checkSettingsFragment;
		context = checkSettingsFragment.getActivity().getApplicationContext();
		application = checkSettingsFragment.getActivity().getApplication();
		checkMode = mode;
		account = account1;
	}

	/**
	 * Runs the checks in order, network first, then incoming, then outgoing. It returns null when
	 * every requested check passes or when cancellation stops it early, and 11 to 14 for the
	 * failure kinds caught below.
	 */
	protected Integer checkSettings(Void... params) {
		try {
			// A missing network throws InvalidConfigException, which the catch below turns into
			// code 14.
			if (!NetworkHelper.isNetworkAvailable(application)) {
				throw new InvalidConfigException("网络不可用，请检查网络设置后重试");
			}
			MessagingController ctrl = MessagingController.getInstance(application);
			// singleCheck ends up true unless both bits are set: mode 3 gives false, while mode 1
			// or mode 2 gives true.
			fragment.singleCheck = (checkMode & 1) != 0
			&& (checkMode & 2) != 0;
			fragment.singleCheck = !fragment.singleCheck;

			// Cancellation is checked before each phase, so a cancelled task stops between the
			// incoming and outgoing checks.
			if ((checkMode & 1) != 0) {
				if (isCancelled()) {
					return null;
				}
				fragment.direction = ServerType.INCOMING;
				ctrl.prepareCheck(context, account, fragment.direction);
				AccountInfoReader store = account.getRemoteStore();
				// Progress value 2 reaches the fragment as the completion type through onProgress
				// before the incoming check runs.
				publishProgress(2);
				store.checkSettings();
				// Bit 1 of checkedMask is set only after checkSettings returns without throwing.
				fragment.checkedMask |= 1;
			}
			// Only an account without a login type gets one: if the lowercased store URI matches
			// PasswordRules.DOMAIN_PATTERN, the type is set to "3".
			if (account.getLoginType() == null) {
				final Pattern CHECK_IN_DOMAIN = PasswordRules.DOMAIN_PATTERN;
				Matcher matcher;
				matcher = CHECK_IN_DOMAIN.matcher(account.getStoreUri().toLowerCase());
				if (matcher.matches()) {
					account.setLoginType("3");
				}
			}
			// A store URI starting with "eas" skips the outgoing check even when bit 2 is set. It
			// then goes straight to marking the account checked.
			if (account.getStoreUri().startsWith("eas")) {
				account.setSettingsChecked(true);
				account.save(AccountManager.getInstance(Secmail.getInstance()));
				// After a successful check the failure counter is reset to 0 and the receiver is
				// told through a local broadcast.
				Secmail.authFailedCount=0;
				Intent intent = new Intent("net.renrira.secmail.Action.authFailedCountReceiver");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
				localBroadcastManager.sendBroadcast(intent);
			} else {
				/* check the outgoing server */
				if ((checkMode & 2) != 0) {
					if (isCancelled()) {
						return null;
					}
					fragment.direction = ServerType.OUTGOING;
					ctrl.prepareCheck(context, account, fragment.direction);
					// Progress value 3 announces the outgoing check, in the same way value 2
					// announces the incoming one.
					publishProgress(3);
					Transport transport = Transport.getInstance(account);
					// The transport is closed, opened and closed again; the open is the actual
					// test, and any exception from it ends up in the catch blocks.
					transport.close();
					transport.open();
					transport.close();
					fragment.checkedMask |= 2;
				}
				// Reached only when no exception was thrown, so the account is saved as checked
				// only after every requested check has passed.
				account.setSettingsChecked(true);
				account.save(AccountManager.getInstance(Secmail.getInstance()));
				Secmail.authFailedCount=0;
				Intent intent = new Intent("net.renrira.secmail.Action.authFailedCountReceiver");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
				localBroadcastManager.sendBroadcast(intent);
			}
		} catch (AuthException e) {
            // Each authentication failure increments the shared counter and broadcasts it before
            // returning code 11.
            Secmail.authFailedCount++;
            Intent intent = new Intent("net.renrira.secmail.Action.authFailedCountReceiver");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);
			Logger.e( "secmail", "Error while testing settings afe", e);
			this.exception = e;
			return Integer.valueOf(11);
		} catch (CertificateException2 e) {
			Logger.e( "secmail", "Error while testing settings cve", e);
			this.exception = e;
			// A certificate failure that carries a chain returns 12; one without a chain returns
			// 13, the same code as an unexpected error.
			if (e.getCertificateChain() != null) {
				return Integer.valueOf(12);
			} else
			{
				return Integer.valueOf(13);
			}
		} catch (InvalidConfigException e) {
			Logger.e( "secmail", "Error while testing settings ne", e);
			this.exception = e;
			return Integer.valueOf(14);
		} catch (Throwable t) {
			Logger.e( "secmail", "Error while testing settings t", t);
			this.exception = t;
			return Integer.valueOf(13);
		}
		return null;
	}

	/**
	 * Maps the result to a completion type: null becomes 4 with no exception, and 11 to 14 pass
	 * through with the stored exception. Nothing is delivered if the task was cancelled.
	 */
	protected void onResult(Integer result) {
		if (!isCancelled()) {
			if (result == null) {
				fragment.onCheckSettingsComplete(4,
						null);
			} else {
				int type;
				// Unboxing happens only on this branch, after the null check, so a null result
				// never reaches the switch.
				switch (result) {
					case 11:
						type = 11;
						break;
					case 12:
						type = 12;
						break;
					case 13:
						type = 13;
						break;
					case 14:
						type = 14;
						break;
					default:
						type = 6;
				}
				fragment.onCheckSettingsComplete(type, exception);
			}
		}
	}

	/**
	 * Forwards the first progress value (2 or 3) as the completion type with no exception.
	 */
	protected void onProgress(Integer... progress) {
		if (!isCancelled()) {
			fragment.onCheckSettingsComplete(progress[0], null);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return checkSettings(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		onResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onProgress(values);
	}
}
