package net.renrira.smail.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velrolor.SecurityEngineException;
import com.velrolor.SecurityEngineParent;
import com.velrolor.api.SecEngineException;

import java.util.Arrays;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;

/**
 * The app's IBC facade on the security engine: identities are e-mail addresses, registered and
 * activated through mail, logged in on the device with their password. Every call signals failure
 * with a SecEngineException carrying the engine's status (20 not registered, 22 wrong password,
 * 33 not activated, ...).
 */
public class IbcUtil extends SecurityEngineParent {

	private static IbcUtil instance;

	private final Context context;

	private IbcUtil(Context context) {
		this.context = context;
	}

	/**
	 * The engine of this application, started on first use without the NTLS proxy; null when the
	 * engine cannot start.
	 */
	public static synchronized IbcUtil getInstance() {
		Secmail app = Secmail.getInstance();
		if (instance == null || instance.context != app) {
			IbcUtil ibcUtil = new IbcUtil(app);
			try {
				ibcUtil.initSecurityEngine(app, false);
				String server = IbcSettings.load(app).getServerAddress();
				if (server != null) {
					ibcUtil.setIBCServer(server);
				}
			} catch (SecEngineException e) {
				Logger.e("secmail", "IBC engine failed to start: " + e.getStatus());
				return null;
			}
			instance = ibcUtil;
		}
		return instance;
	}

	private static SecEngineException rethrow(String method, SecurityEngineException ex) {
		SecEngineException nse = new SecEngineException(ex.getStatus());
		Log.e(TAG, method, nse);
		return nse;
	}

	/** The identity is the one logged in on the device. */
	public boolean isLoggedIn(String email) {
		try {
			return email != null && email.equalsIgnoreCase(mSecurityEngine.GetPrivateInfo("UserID"));
		} catch (SecurityEngineException ex) {
			return false;
		}
	}

	/** The identity's private key is on the device. */
	public boolean hasPrivateKey(String email) {
		String[] users = enumUsers();
		return users != null && email != null && Arrays.asList(users).contains(email.toLowerCase());
	}

	/**
	 * Logs in with the key on the device, downloading it from the server when it is missing or
	 * does not open with this password. The password is then kept with the account.
	 */
	public void login(String email, String password) {
		loginLocalDevice(email, password);
		Account account = AccountManager.getInstance(context).getAccountByUserId(email);
		if (account != null) {
			account.setIbcPassword(password);
		}
	}

	/**
	 * Logs in and fetches the key again when the one on the device is older than the version the
	 * key parameters (of an encrypted message) ask for.
	 */
	public void loginWithKeyParams(String email, String password, Decryptor key) {
		login(email, password);
		if (Integer.parseInt(getPrivateInfo("Version")) < key.getVersion()) {
			downloadMailKey(email, password);
		}
	}

	/** 1 registered (log in), 2 not registered, 3 registered without a bound phone (two-factor). */
	public int getMemberState(Account account) {
		try {
			return mSecurityEngine.GetMemberState(account.getEmail());
		} catch (SecurityEngineException ex) {
			throw rethrow("getMemberState", ex);
		}
	}

	/** Registers the identity; the server mails the activation code with the device guid. */
	public void registerMailIdEx(String email, String password, String deviceGuid) {
		try {
			mSecurityEngine.RegisterMailIdEx(email, password, deviceGuid);
		} catch (SecurityEngineException ex) {
			throw rethrow("registerMailIdEx", ex);
		}
	}

	/** Activates the identity with the mailed code and downloads its key. */
	public void activeIdentityAndDownload(String email, String password, String veriCode) {
		try {
			mSecurityEngine.ActiveMailId(email, veriCode);
		} catch (SecurityEngineException ex) {
			throw rethrow("activeIdentityAndDownload", ex);
		}
		downloadMailKey(email, password);
	}

	/**
	 * Changes the password on the server and of the key on the device; the identity must be the
	 * one logged in.
	 */
	public void modifyServerPassword(String userId, String oldPassword, String newPassword) {
		if (!isLoggedIn(userId)) {
			throw new SecEngineException(-2004);
		}
		changePassword(oldPassword, newPassword);
		Account account = AccountManager.getInstance(context).getAccountByUserId(userId);
		if (account != null && account.getIbcPassword() != null) {
			account.setIbcPassword(newPassword);
		}
	}

	/**
	 * Has the server send a code: bizType 8 by SMS (type 3 to the given mobile, after checking the
	 * password; type 0 to the bound phone), bizType 1 by mail, extra "MH:name:value" adding that
	 * header to the mail.
	 */
	public void startTwoFactorAuth(String userId, String password, int type, int bizType, String mobile,
			String extra) {
		try {
			mSecurityEngine.StartTwoFactorAuth(userId, password, type, bizType, mobile, extra);
		} catch (SecurityEngineException ex) {
			throw rethrow("startTwoFactorAuth", ex);
		}
	}

	/** Binds the mobile that received the SMS code to the identity. */
	public void setKeyProtection(String userId, String password, int type, int bizType, String mobile,
			String code) {
		try {
			mSecurityEngine.SetKeyProtection(userId, password, type, bizType, mobile, code);
		} catch (SecurityEngineException ex) {
			throw rethrow("setKeyProtection", ex);
		}
	}

	public void resetPasswordByAuthCode(String userId, String newPassword, int bizType, String address,
			String code) {
		try {
			mSecurityEngine.ResetPasswordByAuthCode(userId, newPassword, bizType, address, code);
		} catch (SecurityEngineException ex) {
			throw rethrow("resetPasswordByAuthCode", ex);
		}
	}

	/** The reset for an identity with a bound phone: the mailed code and the SMS code. */
	public void resetPasswordByAuthCodeEx(String userId, String newPassword, int bizType, String address,
			String code, int bizType2, String address2, String code2) {
		try {
			mSecurityEngine.ResetPasswordByAuthCodeEx(userId, newPassword, bizType, address, code, bizType2,
					address2, code2);
		} catch (SecurityEngineException ex) {
			throw rethrow("resetPasswordByAuthCodeEx", ex);
		}
	}

	/** Opens the key server's page for recovering the password of the identity. */
	public void openFetchPasswordPage(Activity activity, String email) {
		String server;
		try {
			server = mSecurityEngine.GetEngineStringAttribute(7);
		} catch (SecurityEngineException ex) {
			throw rethrow("openFetchPasswordPage", ex);
		}
		Uri page = Uri.parse(server.contains("://") ? server : "https://" + server).buildUpon()
				.appendPath("forgetpwd").appendQueryParameter("mailId", email).build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
