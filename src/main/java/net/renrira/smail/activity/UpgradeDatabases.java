package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.io.File;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalStore;

/**
 * Stands in front of another screen while the accounts' local stores are brought to the current
 * database version: each store is opened in the background (opening runs the upgrade), the text
 * names the account being upgraded, and at the end the other screen starts.
 */
public class UpgradeDatabases extends Activity {
	static final String ACTION_UPGRADE_PROGRESS = "DatabaseUpgradeService.upgradeProgress";
	static final String ACTION_UPGRADE_COMPLETE = "DatabaseUpgradeService.upgradeComplete";
	private static final String EXTRA_START_INTENT = "start_intent";

	AccountManager accountManager;
	TextView upgradeText;
	private Intent startIntent;
	private UpgradeProgressReceiver receiver;

	/**
	 * Starts the upgrade screen in front of startIntent when a store needs an upgrade.
	 *
	 * @return false when every store is current; the caller then starts startIntent itself.
	 */
	public static boolean actionUpgradeDatabases(Context context, Intent startIntent) {
		if (!isUpgradeNeeded(context)) {
			return false;
		}
		Intent intent = new Intent(context, UpgradeDatabases.class);
		intent.putExtra(EXTRA_START_INTENT, startIntent);
		context.startActivity(intent);
		return true;
	}

	/** An account's database file holds an older version than the local store's. */
	private static boolean isUpgradeNeeded(Context context) {
		for (Account account : AccountManager.getInstance(context).getAccounts()) {
			File file = context.getDatabasePath(account.getUuid() + ".db");
			if (file.exists()) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				try {
					if (db.getVersion() < LocalStore.DB_VERSION) {
						return true;
					}
				} finally {
					db.close();
				}
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_databases);
		setTitle(R.string.upgrade_databases_title);
		accountManager = AccountManager.getInstance(this);
		upgradeText = (TextView)findViewById(R.id.databaseUpgradeText);
		startIntent = getIntent().getParcelableExtra(EXTRA_START_INTENT);
		receiver = new UpgradeProgressReceiver(this);
		IntentFilter filter = new IntentFilter(ACTION_UPGRADE_PROGRESS);
		filter.addAction(ACTION_UPGRADE_COMPLETE);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		new Thread(new Runnable() {
			@Override
			public void run() {
				upgradeStores();
			}
		}, "upgrade-databases").start();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void upgradeStores() {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		for (Account account : accountManager.getAccounts()) {
			Intent progress = new Intent(ACTION_UPGRADE_PROGRESS);
			progress.putExtra("account_uuid", account.getUuid());
			broadcasts.sendBroadcast(progress);
			try {
				account.getLocalStore();
			} catch (MessagingException e) {
				Logger.e("UpgradeDatabases", "Store of " + account.getUuid() + " cannot be upgraded", e);
			}
		}
		broadcasts.sendBroadcast(new Intent(ACTION_UPGRADE_COMPLETE));
	}

	/** Called by the receiver when every store is done. */
	void onUpgradeComplete() {
		startActivity(startIntent);
		finish();
	}
}
