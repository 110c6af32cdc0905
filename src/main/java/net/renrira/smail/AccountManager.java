package net.renrira.smail;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts, in the order of the comma-separated "accountUuids" list, and the preferences
 * file "SP" they are stored in together with the default account's uuid.
 */
public class AccountManager {
	private static final String PREFERENCES_NAME = "SP";
	private static final String KEY_ACCOUNT_UUIDS = "accountUuids";
	private static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";
	private static final String KEY_IBC_SETTING = "ibcSetting";

	private static AccountManager instance;

	private final Context context;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

	AccountManager(Context context) {
		this.context = context;
		resetAccounts();
	}

	public static synchronized AccountManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new application (a new process, or a new test run) gets a fresh manager.
		if (instance == null || instance.context != appContext) {
			instance = new AccountManager(appContext);
		}
		return instance;
	}

	public SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Drops the loaded accounts and reads them again from the preferences. */
	public synchronized void resetAccounts() {
		accounts.clear();
		SharedPreferences prefs = getPreferences();
		String uuids = prefs.getString(KEY_ACCOUNT_UUIDS, "");
		if (uuids.length() != 0) {
			for (String uuid : uuids.split(",")) {
				Account account = new Account(uuid);
				account.load(prefs);
				accounts.put(uuid, account);
			}
		}
	}

	public synchronized Account[] getAccounts() {
		return accounts.values().toArray(new Account[0]);
	}

	public synchronized Account getAccount(String uuid) {
		return accounts.get(uuid);
	}

	/** Finds the account by its address, which is also its IBC user id. */
	public synchronized Account getAccountByUserId(String email) {
		for (Account account : accounts.values()) {
			if (email.equalsIgnoreCase(account.getEmail())) {
				return account;
			}
		}
		return null;
	}

	/** A new account with default settings; it is stored on its first save. */
	public synchronized Account newAccount() {
		Account account = new Account(UUID.randomUUID().toString());
		accounts.put(account.getUuid(), account);
		return account;
	}

	/** Removes the account and every key stored under its uuid. */
	public synchronized void deleteAccount(Account account) {
		String uuid = account.getUuid();
		accounts.remove(uuid);
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		List<String> uuids = new ArrayList<String>(Arrays.asList(prefs.getString(KEY_ACCOUNT_UUIDS, "").split(",")));
		uuids.remove(uuid);
		editor.putString(KEY_ACCOUNT_UUIDS, TextUtils.join(",", uuids));
		// Some keys have no dot after the uuid, so the uuid alone is the prefix.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(uuid)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/** The stored default account, or the first account when that one is gone. */
	public synchronized Account getDefaultAccount() {
		Account account = accounts.get(getPreferences().getString(KEY_DEFAULT_ACCOUNT, null));
		if (account == null && !accounts.isEmpty()) {
			account = accounts.values().iterator().next();
			setDefaultAccount(account);
		}
		return account;
	}

	public void setDefaultAccount(Account account) {
		getPreferences().edit().putString(KEY_DEFAULT_ACCOUNT, account.getUuid()).commit();
	}

	/** The IBC server setting stored under "ibcSetting", or the default one. */
	public String getIbcSetting() {
		return getPreferences().getString(KEY_IBC_SETTING, getDefaultIbcSetting());
	}

	/** The default IBC setting: empty, the app's built-in IBC server. */
	public String getDefaultIbcSetting() {
		return "";
	}
}
