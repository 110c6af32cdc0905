/*
 * A stand-in for the velrolor native IBC security engine (libSecurityEngine, JNI) and its IBC key
 * server, neither of which can load or be reached here. It keeps the server's identities
 * (password hashes, activation state, bound phone, pending codes) and the device's downloaded keys
 * in two property files in the app's data folder, and the login session in memory. Private keys
 * are derived from a server secret and the identity, and kept on the device encrypted with the
 * user's password. Where the real server sends mail (the activation code X-IBC-VeriCode with
 * X-IBC-REGGUID, the password code X-IBC-FORGETPWDCode with the caller's "MH:" header), this
 * stand-in sends that mail through the SMTP transport of the app's account for the address.
 * SMS codes cannot be sent here; they are logged and kept in smsOutbox (phone -> last text).
 * Status codes are the engine's own (SecurityEngineException): 20 no such user, 21 user exists,
 * 22 wrong password, 33 not activated, 60 no phone, 61 no code requested, 62 wrong code,
 * -93 wrong local password, -2002 no key on the device, -2004 not logged in.
 */
package com.velrolor;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.Transport;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.TextBody;

public class SecurityEngine {
	private static final String TAG = "SecurityEngine";
	private static final int ATTR_IBC_SERVER = 7;
	private static final long KEY_LIFETIME = 365L * 24 * 60 * 60 * 1000;
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Phone number -> the last SMS the server "sent" to it. */
	public static final Map<String, String> smsOutbox = new ConcurrentHashMap<String, String>();

	private static SecurityEngine instance;

	public int m_proxyHandle;

	private final File serverFile;
	private final File deviceFile;
	private final Properties server = new Properties();
	private final Properties device = new Properties();
	private final SecureRandom random = new SecureRandom();
	private final List<Integer> proxyPorts = new ArrayList<Integer>();
	/** The identity logged in on the device, or null. */
	private String sessionUser;
	private String ibcServer = "ibc.example";

	private SecurityEngine(String path) {
		serverFile = new File(path, "ibc_server.properties");
		deviceFile = new File(path, "ibc_device.properties");
		load(server, serverFile);
		load(device, deviceFile);
	}

	public static synchronized void Init(String path) throws SecurityEngineException {
		if (path == null) {
			throw new SecurityEngineException(-2009);
		}
		if (instance == null || !instance.serverFile.getParent().equals(new File(path).getPath())) {
			instance = new SecurityEngine(path);
		}
	}

	public static synchronized SecurityEngine getInstance() {
		return instance;
	}

	// ---- engine ----

	/** The NTLS proxy needs the native VPN module, which this stand-in does not have. */
	public void ProxyInit() throws SecurityEngineException {
		throw new SecurityEngineException(-2012);
	}

	public synchronized int GetEngineIntegerAttribute(int id) throws SecurityEngineException {
		// 16 to 18 are the proxy handle and ports, which exist only after ProxyInit
		throw new SecurityEngineException(id >= 16 && id <= 18 ? -2012 : -2021);
	}

	public synchronized String GetEngineStringAttribute(int id) throws SecurityEngineException {
		if (id == ATTR_IBC_SERVER) {
			return ibcServer;
		}
		throw new SecurityEngineException(-2021);
	}

	public synchronized void SetIBCServer(String address) throws SecurityEngineException {
		if (address == null || address.length() == 0) {
			throw new SecurityEngineException(-2009);
		}
		ibcServer = address;
	}

	public void exitInstance() throws SecurityEngineException {
		synchronized (SecurityEngine.class) {
			if (instance == this) {
				instance = null;
			}
		}
		sessionUser = null;
	}

	public synchronized void AddNTLSProxyModuleEx2(int handle, int type, int mode, String gateway, int a, int b,
			int c, int port, String extra) {
		proxyPorts.add(port);
	}

	/** Route (36) and address (37) attributes come from the NTLS gateway; there is none here. */
	public synchronized String GetStringGlobalStringAttributeNew(int selector, int id) {
		return "";
	}

	// ---- device ----

	public synchronized String GetDevicePrivateInfo() throws SecurityEngineException {
		// device count; device id; key count; the ids of the keys on the device
		List<String> ids = new ArrayList<String>();
		for (String name : device.stringPropertyNames()) {
			if (name.startsWith("key.")) {
				ids.add(name.substring(4));
			}
		}
		StringBuilder sb = new StringBuilder("1;").append(deviceId()).append(';').append(ids.size());
		for (String id : ids) {
			sb.append(';').append(id);
		}
		return sb.toString();
	}

	public synchronized void LoginLocalDevice(int mode, String user, String pwd) throws SecurityEngineException {
		if (user == null || user.length() == 0) {
			// the anonymous device login that precedes a download
			sessionUser = null;
			return;
		}
		LoginLocalDeviceMulti(mode, user, pwd);
	}

	public synchronized void LoginLocalDeviceMulti(int mode, String user, String pwd) throws SecurityEngineException {
		String id = id(user);
		openKey(id, pwd);
		sessionUser = id;
	}

	public synchronized void LoginLocalDeviceMultiEx(int mode, String user, String pwd, String authCode, int bizType)
			throws SecurityEngineException {
		LoginLocalDeviceMulti(mode, user, pwd);
	}

	public synchronized void Logout() throws SecurityEngineException {
		sessionUser = null;
	}

	/** Days until the logged-in user's key expires; -7 once it has expired. */
	public synchronized void CheckPrivatePeriod(String key, int[] period) throws SecurityEngineException {
		String id = requireSession();
		long left = Long.parseLong(device.getProperty("expire." + id, "0")) - System.currentTimeMillis();
		if (left < 0) {
			throw new SecurityEngineException(-7);
		}
		period[0] = (int) (left / DAY);
	}

	/** "UserID", "Version" or "Expire" of the logged-in user's key. */
	public synchronized String GetPrivateInfo(String key) throws SecurityEngineException {
		String id = requireSession();
		if ("UserID".equals(key)) {
			return id;
		} else if ("Version".equals(key)) {
			return device.getProperty("version." + id);
		} else if ("Expire".equals(key)) {
			return device.getProperty("expire." + id);
		}
		throw new SecurityEngineException(-2021);
	}

	/** Re-encrypts the logged-in user's key on the device under the new password. */
	public synchronized void ChangePassword(String pwd, String newPwd) throws SecurityEngineException {
		String id = requireSession();
		storeKey(id, openKey(id, pwd), newPwd);
	}

	public synchronized void ResetDevicePin(int type, String oldPwd, String newPwd) throws SecurityEngineException {
		if (!hash("device", oldPwd).equals(device.getProperty("pin", hash("device", "")))) {
			throw new SecurityEngineException(-93);
		}
		device.setProperty("pin", hash("device", newPwd));
		save(device, deviceFile);
	}

	public synchronized int DeletePrivate(String key) {
		String id = id(key);
		if (device.remove("key." + id) == null) {
			return -2002;
		}
		device.remove("version." + id);
		device.remove("expire." + id);
		save(device, deviceFile);
		if (id.equals(sessionUser)) {
			sessionUser = null;
		}
		return 1;
	}

	public void CryptPBEncrypt(byte[] data, int dataOffset, byte[] password, int passwordOffset, int passwordLength,
			int algId, byte[] salt, int saltOffset, byte[] out, int[] length, byte[] iv, int ivOffset)
			throws SecurityEngineException {
		crypt(Cipher.ENCRYPT_MODE, data, dataOffset, password, passwordOffset, passwordLength, salt, saltOffset,
				out, length, iv, ivOffset);
	}

	public void CryptPBDecrypt(byte[] data, int dataOffset, byte[] password, int passwordOffset, int passwordLength,
			int algId, byte[] salt, int saltOffset, byte[] out, int[] length, byte[] iv, int ivOffset)
			throws SecurityEngineException {
		crypt(Cipher.DECRYPT_MODE, data, dataOffset, password, passwordOffset, passwordLength, salt, saltOffset,
				out, length, iv, ivOffset);
	}

	// ---- key server ----

	public void RegisterMailId(String mailId, String pin) throws SecurityEngineException {
		RegisterMailIdEx(mailId, pin, null);
	}

	/**
	 * Registers the identity (again, while it is not activated) and mails the activation code,
	 * with the device guid in X-IBC-REGGUID when one is given.
	 */
	public void RegisterMailIdEx(String mailId, String pin, String guid) throws SecurityEngineException {
		String id = id(mailId);
		String code;
		synchronized (this) {
			if (isTrue(id, "validated")) {
				throw new SecurityEngineException(21);
			}
			code = newCode();
			user(id, "password", hash(id, pin));
			user(id, "veriCode", code);
			save(server, serverFile);
		}
		Map<String, String> headers = new java.util.LinkedHashMap<String, String>();
		headers.put("X-IBC-VeriCode", code);
		if (guid != null) {
			headers.put("X-IBC-REGGUID", guid);
		}
		sendMail(id, "IBC身份激活", "您的IBC身份激活码：" + code, headers);
	}

	/** Activates a registered identity with the code from its activation mail. */
	public synchronized void ActiveMailId(String mailId, String veriCode) throws SecurityEngineException {
		String id = id(mailId);
		requireUser(id);
		checkCode(id, "veriCode", veriCode);
		user(id, "validated", "true");
		save(server, serverFile);
	}

	/** 2 not registered or not activated, 3 activated without a bound phone, 1 phone bound. */
	public synchronized int GetMemberState(String mailId) throws SecurityEngineException {
		String id = id(mailId);
		if (user(id, "password") == null || !isTrue(id, "validated")) {
			return 2;
		}
		return user(id, "phone") == null ? 3 : 1;
	}

	public void DownloadMailKey(String mailId, String pwd) throws SecurityEngineException {
		DownloadMailKeyEx(mailId, pwd, "", 0);
	}

	/** Checks the identity on the server and stores its current key on the device. */
	public synchronized void DownloadMailKeyEx(String mailId, String pwd, String authCode, int bizType)
			throws SecurityEngineException {
		String id = id(mailId);
		checkPassword(id, pwd);
		if (!isTrue(id, "validated")) {
			throw new SecurityEngineException(33);
		}
		if (bizType == 8) {
			checkCode(id, "smsCode", authCode);
		}
		int version = Integer.parseInt(user(id, "version") == null ? "1" : user(id, "version"));
		storeKey(id, deriveKey(id, version), pwd);
		device.setProperty("version." + id, String.valueOf(version));
		device.setProperty("expire." + id, String.valueOf(System.currentTimeMillis() + KEY_LIFETIME));
		save(device, deviceFile);
		sessionUser = id;
	}

	/** Changes the logged-in user's password on the server. */
	public synchronized void ModifyServerPassword(String server, String pwd, String newPwd)
			throws SecurityEngineException {
		String id = requireSession();
		checkPassword(id, pwd);
		user(id, "password", hash(id, newPwd));
		save(this.server, serverFile);
	}

	/**
	 * Sends a code: bizType 8 by SMS (type 3 binds the given phone after checking the password,
	 * type 0 uses the bound phone), bizType 1 by mail to the identity, with the extra header that
	 * "MH:name:value" in extra asks for.
	 */
	public void StartTwoFactorAuth(String mailId, String pwd, int type, int bizType, String mobile, String extra)
			throws SecurityEngineException {
		String id = id(mailId);
		String code;
		synchronized (this) {
			if (type == 3) {
				checkPassword(id, pwd);
			} else {
				requireUser(id);
			}
			code = newCode();
			if (bizType == 8) {
				String phone = type == 3 ? mobile : user(id, "phone");
				if (phone == null || phone.length() == 0) {
					throw new SecurityEngineException(60);
				}
				user(id, "smsCode", code);
				user(id, "smsPhone", phone);
				save(server, serverFile);
				sendSms(phone, "您的IBC验证码：" + code);
				return;
			}
			user(id, "mailCode", code);
			save(server, serverFile);
		}
		Map<String, String> headers = new java.util.LinkedHashMap<String, String>();
		headers.put("X-IBC-FORGETPWDCode", code);
		if (extra != null && extra.startsWith("MH:")) {
			int colon = extra.indexOf(':', 3);
			headers.put(extra.substring(3, colon), extra.substring(colon + 1));
		}
		sendMail(id, "IBC身份验证", "您的IBC验证码：" + code, headers);
	}

	/** Binds the phone that received the SMS code to the identity. */
	public synchronized void SetKeyProtection(String mailId, String pwd, int type, int bizType, String mobile,
			String code) throws SecurityEngineException {
		String id = id(mailId);
		checkPassword(id, pwd);
		if (mobile == null || !mobile.equals(user(id, "smsPhone"))) {
			throw new SecurityEngineException(61);
		}
		checkCode(id, "smsCode", code);
		user(id, "phone", mobile);
		save(server, serverFile);
	}

	/** Sets a new password with the code mailed (bizType 1) or sent by SMS (bizType 8). */
	public synchronized void ResetPasswordByAuthCode(String mailId, String newPwd, int bizType, String address,
			String code) throws SecurityEngineException {
		String id = id(mailId);
		requireUser(id);
		checkCode(id, bizType == 8 ? "smsCode" : "mailCode", code);
		user(id, "password", hash(id, newPwd));
		save(server, serverFile);
	}

	/** As ResetPasswordByAuthCode, with a second code on another channel. */
	public synchronized void ResetPasswordByAuthCodeEx(String mailId, String newPwd, int bizType, String address,
			String code, int bizType2, String address2, String code2) throws SecurityEngineException {
		String id = id(mailId);
		requireUser(id);
		String field = bizType == 8 ? "smsCode" : "mailCode";
		String field2 = bizType2 == 8 ? "smsCode" : "mailCode";
		verifyCode(id, field, code);
		verifyCode(id, field2, code2);
		checkCode(id, field, code);
		checkCode(id, field2, code2);
		user(id, "password", hash(id, newPwd));
		save(server, serverFile);
	}

	/** Mobile identities: an SMS code for the phone. */
	public synchronized void GetVerifyCode(String phone, String nisc) throws SecurityEngineException {
		String code = newCode();
		user(phone, "smsCode", code);
		save(server, serverFile);
		sendSms(phone, "您的IBC验证码：" + code);
	}

	/** Mobile identities: activates the phone with its SMS code and downloads its key. */
	public synchronized void ActiveMobileIdAndDownloadKey(String phone, String authCode, String token)
			throws SecurityEngineException {
		checkCode(phone, "smsCode", authCode);
		if (user(phone, "password") == null) {
			user(phone, "password", hash(phone, token));
		}
		user(phone, "validated", "true");
		save(server, serverFile);
		DownloadMailKey(phone, token);
	}

	// ---- helpers ----

	private static String id(String user) {
		return user == null ? "" : user.trim().toLowerCase(Locale.US);
	}

	private String user(String id, String field) {
		return server.getProperty("user." + id + "." + field);
	}

	private void user(String id, String field, String value) {
		server.setProperty("user." + id + "." + field, value);
	}

	private boolean isTrue(String id, String field) {
		return "true".equals(user(id, field));
	}

	private void requireUser(String id) throws SecurityEngineException {
		if (user(id, "password") == null) {
			throw new SecurityEngineException(20);
		}
	}

	private void checkPassword(String id, String pwd) throws SecurityEngineException {
		requireUser(id);
		if (!hash(id, pwd).equals(user(id, "password"))) {
			throw new SecurityEngineException(22);
		}
	}

	private void verifyCode(String id, String field, String code) throws SecurityEngineException {
		String expected = user(id, field);
		if (expected == null) {
			throw new SecurityEngineException(61);
		}
		if (!expected.equals(code)) {
			throw new SecurityEngineException(62);
		}
	}

	/** A code is used once. */
	private void checkCode(String id, String field, String code) throws SecurityEngineException {
		verifyCode(id, field, code);
		server.remove("user." + id + "." + field);
	}

	private String requireSession() throws SecurityEngineException {
		if (sessionUser == null) {
			throw new SecurityEngineException(-2004);
		}
		return sessionUser;
	}

	private String newCode() {
		return String.format(Locale.US, "%06d", random.nextInt(1000000));
	}

	private String deviceId() {
		String id = device.getProperty("deviceId");
		if (id == null) {
			id = Long.toHexString(random.nextLong());
			device.setProperty("deviceId", id);
			save(device, deviceFile);
		}
		return id;
	}

	private static String hash(String id, String pwd) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest((id + ":" + (pwd == null ? "" : pwd)).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The identity's private key of a version: HMAC of the identity under the server secret. */
	private byte[] deriveKey(String id, int version) throws SecurityEngineException {
		String secret = server.getProperty("secret");
		if (secret == null) {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
			server.setProperty("secret", secret);
			save(server, serverFile);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "HmacSHA256"));
			return mac.doFinal((id + "#" + version).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new SecurityEngineException(25);
		}
	}

	/** The key is kept as salt, IV and AES-GCM ciphertext under a key from the password. */
	private void storeKey(String id, byte[] key, String pwd) throws SecurityEngineException {
		try {
			byte[] salt = new byte[16];
			byte[] iv = new byte[12];
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey(pwd, salt), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(key);
			byte[] blob = new byte[salt.length + iv.length + sealed.length];
			System.arraycopy(salt, 0, blob, 0, 16);
			System.arraycopy(iv, 0, blob, 16, 12);
			System.arraycopy(sealed, 0, blob, 28, sealed.length);
			device.setProperty("key." + id, Base64.encodeToString(blob, Base64.NO_WRAP));
			save(device, deviceFile);
		} catch (Exception e) {
			throw new SecurityEngineException(-24);
		}
	}

	private byte[] openKey(String id, String pwd) throws SecurityEngineException {
		String stored = device.getProperty("key." + id);
		if (stored == null) {
			throw new SecurityEngineException(-2002);
		}
		byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
		try {
			byte[] salt = java.util.Arrays.copyOfRange(blob, 0, 16);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(pwd, salt), new GCMParameterSpec(128, blob, 16, 12));
			return cipher.doFinal(blob, 28, blob.length - 28);
		} catch (Exception e) {
			throw new SecurityEngineException(-93);
		}
	}

	private static SecretKeySpec passwordKey(String pwd, byte[] salt) throws Exception {
		char[] chars = (pwd == null ? "" : pwd).toCharArray();
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(chars, salt, 2000, 128)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	/** AES-128-CBC with a PBKDF2 key; length[0] is the input length in and the output length out. */
	private static void crypt(int mode, byte[] data, int dataOffset, byte[] password, int passwordOffset,
			int passwordLength, byte[] salt, int saltOffset, byte[] out, int[] length, byte[] iv, int ivOffset)
			throws SecurityEngineException {
		if (data == null || password == null || out == null || length == null) {
			throw new SecurityEngineException(-2009);
		}
		try {
			String pwd = new String(password, passwordOffset, passwordLength, StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, passwordKey(pwd, java.util.Arrays.copyOfRange(salt, saltOffset, saltOffset + 8)),
					new IvParameterSpec(iv, ivOffset, 16));
			length[0] = cipher.doFinal(data, dataOffset, length[0], out, 0);
		} catch (javax.crypto.ShortBufferException e) {
			throw new SecurityEngineException(-2010);
		} catch (Exception e) {
			throw new SecurityEngineException(-93);
		}
	}

	private static void sendSms(String phone, String text) {
		smsOutbox.put(phone, text);
		Log.i(TAG, "SMS to " + phone + ": " + text);
	}

	/**
	 * Mails the identity through its account's outgoing server; a server's mail that cannot be
	 * delivered is lost for the caller, so a failure is only logged.
	 */
	private void sendMail(String id, String subject, String text, Map<String, String> headers) {
		try {
			Account account = AccountManager.getInstance(Secmail.getInstance()).getAccountByUserId(id);
			if (account == null) {
				Log.w(TAG, "No account to deliver the server's mail to " + id);
				return;
			}
			MimeMessage message = new MimeMessage();
			message.setFrom(new EmailAddress("ibc@" + ibcServer, "IBC"));
			message.setRecipients(RecipientType.TO, new EmailAddress[] { new EmailAddress(account.getEmail(), null) });
			message.setSubject(subject);
			message.setSentDate(new Date());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				message.setHeader(header.getKey(), header.getValue());
			}
			message.setHeader("Content-Type", "text/plain; charset=utf-8");
			message.setBody(new TextBody(text));
			Transport transport = Transport.getInstance(account);
			transport.sendMessage(message);
		} catch (Exception e) {
			Log.e(TAG, "The server's mail to " + id + " was not sent", e);
		}
	}

	private static void load(Properties props, File file) {
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (IOException e) {
				Log.e(TAG, "Cannot read " + file, e);
			} finally {
				close(in);
			}
		}
	}

	private static void save(Properties props, File file) {
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			props.store(out, null);
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + file, e);
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
