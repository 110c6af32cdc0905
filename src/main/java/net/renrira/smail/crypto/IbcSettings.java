package net.renrira.smail.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.renrira.smail.AccountManager;

/**
 * The IBC server settings of the IBC options screen: which key server (0 the engine's own, 1 the
 * engine's own with the activation server, 2 a custom key server with the activation server when
 * enabled) and the activation server's address and ports. Kept in the app's preferences.
 */
public class IbcSettings {
	public static final int MODE_CUSTOM = 2;

	int mode;
	String serverUrl;
	boolean extraEnabled;
	String extraUrl;
	String extraSslPort;
	String extraHttpPort;

	public static IbcSettings load(Context context) {
		SharedPreferences prefs = AccountManager.getInstance(context).getPreferences();
		IbcSettings settings = new IbcSettings();
		settings.mode = prefs.getInt("ibc.mode", 0);
		settings.serverUrl = prefs.getString("ibc.serverUrl", "");
		settings.extraEnabled = prefs.getBoolean("ibc.extraEnabled", false);
		settings.extraUrl = prefs.getString("ibc.extraUrl", "");
		settings.extraSslPort = prefs.getString("ibc.extraSslPort", "");
		settings.extraHttpPort = prefs.getString("ibc.extraHttpPort", "");
		return settings;
	}

	public void save(Context context) {
		AccountManager.getInstance(context).getPreferences().edit()
				.putInt("ibc.mode", mode)
				.putString("ibc.serverUrl", serverUrl)
				.putBoolean("ibc.extraEnabled", extraEnabled)
				.putString("ibc.extraUrl", extraUrl)
				.putString("ibc.extraSslPort", extraSslPort)
				.putString("ibc.extraHttpPort", extraHttpPort)
				.commit();
	}

	/** The key server the engine is pointed at, or null for the engine's own. */
	public String getServerAddress() {
		return mode == MODE_CUSTOM && !TextUtils.isEmpty(serverUrl) ? serverUrl : null;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public boolean isExtraEnabled() {
		return extraEnabled;
	}

	public void setExtraEnabled(boolean extraEnabled) {
		this.extraEnabled = extraEnabled;
	}

	public String getExtraUrl() {
		return extraUrl;
	}

	public void setExtraUrl(String extraUrl) {
		this.extraUrl = extraUrl;
	}

	public String getExtraSslPort() {
		return extraSslPort;
	}

	public void setExtraSslPort(String extraSslPort) {
		this.extraSslPort = extraSslPort;
	}

	public String getExtraHttpPort() {
		return extraHttpPort;
	}

	public void setExtraHttpPort(String extraHttpPort) {
		this.extraHttpPort = extraHttpPort;
	}
}
