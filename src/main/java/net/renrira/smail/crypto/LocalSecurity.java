/*
 * Encrypts and decrypts local app data with AES, keeping one 16-byte symmetric key in
 * AppPreferences as Base64, either as plain bytes or wrapped under a key derived from a user
 * password, with a boolean flag recording which. initialize must run first, because the
 * preference-based methods call checkInitialized and throw while appContext is null.
 * unlockWithPassword checks the password against the stored hash and fills cachedKey. encryptBytes
 * and decryptBytes then use cachedKey, and they load it lazily only while no password is set.
 * encryptString and decryptString use a separate key built from the device's ANDROID_ID when given
 * a null key, and the stream methods delegate to the crypto object.
 */
package net.renrira.smail.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.facebook.crypto.b_2;
import com.facebook.crypto.c_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.jni.NativeHash;
import net.renrira.smail.preferences.AppPreferences;

import org.spongycastle.util.encoders.Base64;

/**
 * 用来对本地数据进行加解密
 */
public class LocalSecurity {
    /** 对称密钥 */
    private static final String symKeyStorageKey = "LOCAL_SECURITY_SYM_KEY";
    /** 对称密钥是否被一个设备密码保护 */
    private static final String symKeyEncryptedKey = "LOCAL_SECURITY_SYM_KEY_ENCRYPTED";
    /** 本地密码 */
    private static final String passwordHashKey = "LOCAL_SECURITY_CUSTOM_PASSWORD";
    /**
     * Most string and byte conversions use this charset, but deriveDeviceKey and
     * decryptBytesWithPassword call getBytes() with the platform default charset.
     */
    private static final String utf8Charset = "UTF-8";
    private static final String aesAlgorithm = "AES";
    /**
     * PKCS5 padding rounds the output up to the next 16-byte multiple, so 5 input bytes give 16
     * bytes of ciphertext and 16 input bytes give 32.
     */
    private static final String aesEcbCipherTransform = "AES/ECB/PKCS5Padding";
    // 派生加密时用的密钥算法
    private static final String sha1Algorithm = "SHA-1";
    /**
     * Only the two stream methods use this value, and both pass it the same way.
     */
    private static final String secretSeed = "secmail360";
    /**
     * 128 / 8 = 16 bytes, the length used for generated keys, for truncated SHA-1 digests and for
     * generateRandomString.
     */
    private static final int keySizeBits = 128;

    /**
     * Set once by initialize to the application context; checkInitialized treats null as not
     * initialized.
     */
    private static Context appContext = null;

    /**
     * Holds the unwrapped symmetric key after unlockWithPassword or after the first lazy load in
     * getCachedKey; clearCachedKey resets it.
     */
    private static SecretKey cachedKey = null;

    /**
     * Created once in initialize; until then both stream methods return null.
     */
    private static b_2 crypto;

    /** 包装输入流，不可用或出错时返回 null */
    public static InputStream openCipherInput(InputStream param) {
        // Stays null if initialize was never called, if crypto.a() is false, or if wrapping
        // throws, so callers must check for null.
        InputStream cipherIn = null;
        if (crypto != null) {
            if (!crypto.a()) {
                Logger.e("secmail", "crypto not available");
            } else {
                try {
                    cipherIn = crypto.a(param, new c_2(secretSeed));
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
        return cipherIn;
    }

    /** 包装输出流进行加密，不可用或出错时返回 null */
    public static OutputStream openCipherOutput(OutputStream param) {
        OutputStream cipherOut = null;
        if (crypto != null) {
            if (!crypto.a()) {
                Logger.e("secmail", "crypto not available");
            } else {
                try {
                    cipherOut = crypto.a(param, new c_2(secretSeed));
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
        return cipherOut;
    }

    /** 对字符串进行加密 */
    public synchronized static String encryptString(String input, SecretKey key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null key means the ANDROID_ID-based key, so decryptString with a null key reverses
        // this on the same device; "abc" becomes 16 cipher bytes and then 24 Base64 characters.
        if (key == null) {
            key = deriveDeviceKey();
        }
        byte[] source = input.getBytes(utf8Charset);
        byte[] destination = encryptBytesWithKey(source, key);

        return Base64.toBase64String(destination);
    }

    /** 用密码来对数据进行解密 */
    public static String decryptBytesWithPassword(byte[] data, String password) {
        String result = null;
        try {
            // The raw password bytes are the AES key, and AES accepts only 16, 24 or 32 bytes. An
            // 8-character ASCII password therefore makes init throw, the catch swallows it, and
            // null is returned; decryption errors also give null.
            SecretKeySpec secret = new SecretKeySpec(password.getBytes(), aesAlgorithm);
            Cipher cipher = Cipher.getInstance(aesEcbCipherTransform);
            cipher.init(Cipher.DECRYPT_MODE, secret);
            result = new String(cipher.doFinal(data), utf8Charset);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * After this, encryptBytes and decryptBytes reload the key from preferences if no password is
     * set, or throw until unlockWithPassword runs again.
     */
    public static synchronized void clearCachedKey() {
        cachedKey = null;
    }

    // 使用前需要先调用
    public static synchronized void initialize (Context context) {
        // Keeps the application context rather than the caller's context, and later calls keep the
        // first one.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (crypto == null) {
            crypto = new b_2(new com.facebook.crypto.b.e(appContext), new com.facebook.crypto.d.c());
        }
    }

    // 解锁用户存储的本地密钥
    public static synchronized void unlockWithPassword(String password) throws Exception {
        checkInitialized();

        // The flag is checked before the null check, so an unprotected store always reports
        // "password is not set", even for a null password.
        if (!isEncrypted()) {
            throw new Exception("password is not set");
        }
        if (password == null) {
            throw new Exception("password is set, 'null' is illegal");
        }
        AppPreferences prefs = AppPreferences.get(appContext);
        // "0" is the default when no hash has been stored, and it is compared with
        // NativeHash.a(password).
        String savedPassword = prefs.getString(passwordHashKey, "0");
        String input = NativeHash.a(password);
        if (!input.equals(savedPassword)) {
            throw new Exception("password error");
        }

        // An existing cached key is kept, since the stored symmetric key is the same one either
        // way.
        if (cachedKey == null) {
            cachedKey = loadSymmetricKey(password);
        }
    }

    //加密本地密钥数据
    @SuppressLint("TrulyRandom")
    public static synchronized void changePassword(String oldPassword, String newPassword) throws Exception {
        checkInitialized();

        boolean encrypted = isEncrypted();
        // With a password set, the old password is checked first, and a wrong or null one throws
        // before anything is written.
        if (encrypted) {
            unlockWithPassword(oldPassword);
        }

        // Setting the same password again, or going from no password to no password, changes
        // nothing.
        if (oldPassword != null && newPassword != null && oldPassword.equals(newPassword)) {
            return;
        }
        if (oldPassword == null && newPassword == null) {
            return;
        }

        //无需加密时，不要密码
        if (newPassword == null) {
            // If no password is set but oldPassword is non-null, removeEncryption's unlock throws
            // "password is not set".
            removeEncryption(oldPassword);
            return;
        }

        // Unwraps the key with oldPassword if it is protected; otherwise the key is read plain or
        // generated. Its value does not change, only how it is stored, so cachedKey and data
        // already encrypted stay valid.
        SecretKey symKey = loadSymmetricKey(oldPassword);
        SecretKey passKey = deriveKeyFromPassword(newPassword);
        String passwordDerived = NativeHash.a(newPassword);

        Cipher cipher = Cipher.getInstance(aesEcbCipherTransform);
        cipher.init(Cipher.ENCRYPT_MODE, passKey, new SecureRandom());
        byte[] data = symKey.getEncoded();
        // The 16-byte key is padded to 32 wrapped bytes, which become 44 Base64 characters.
        byte[] wrappedKey = cipher.doFinal(data);
        byte[] symKeyEncoded = Base64.encode(wrappedKey);
        String symKeyData = new String(symKeyEncoded, utf8Charset);

        AppPreferences prefs = AppPreferences.get(appContext);
        SharedPreferences.Editor editor = prefs.getEditor();
        // The flag, the wrapped key and the password hash go in one commit, so loadSymmetricKey
        // sees them together.
        editor.putBoolean(symKeyEncryptedKey, true);
        editor.putString(symKeyStorageKey, symKeyData);
        editor.putString(passwordHashKey, passwordDerived);
        editor.commit();
    }

    // 以下是系统默认提供的加密和解密

    public synchronized static byte[] encryptBytes(byte[] data) throws Exception {
        // Throws "password unverified" when a password is set and unlockWithPassword has not
        // filled cachedKey.
        SecretKey key = getCachedKey();
        Cipher aes = Cipher.getInstance(aesEcbCipherTransform);
        aes.init(Cipher.ENCRYPT_MODE, key);
        return aes.doFinal(data);
    }

    /**
     * Unlike encryptString, a null key is not replaced here.
     */
    public synchronized static byte[] encryptBytesWithKey(byte[] data, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aes = Cipher.getInstance(aesEcbCipherTransform);
        aes.init(Cipher.ENCRYPT_MODE, key);
        return aes.doFinal(data);
    }

    /**
     * Uses the stored symmetric key, not the device key, so its output cannot be read by
     * decryptString and the reverse.
     */
    public synchronized static String encryptStringWithCachedKey(String data) throws Exception {
        byte[] source = data.getBytes(utf8Charset);
        byte[] destination = encryptBytes(source);
        return Base64.toBase64String(destination);
    }

    /**
     * Pairs with encryptString: a null key selects the same ANDROID_ID-based key.
     */
    public synchronized static String decryptString(String input, SecretKey key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key == null) {
            key = deriveDeviceKey();
        }
        byte[] decoded = Base64.decode(input);
        byte[] decrypted = decryptBytesWithKey(decoded, key);
        return new String(decrypted, utf8Charset);
    }

    public static synchronized boolean isEncrypted() throws Exception   {
        checkInitialized();
        AppPreferences prefs = AppPreferences.get(appContext);
        // Returns false until the flag is first written, either by key generation or by a password
        // change.
        return prefs.getBoolean(symKeyEncryptedKey, false);
    }

    public synchronized static byte[] decryptBytes(byte[] data) throws Exception {
        SecretKey key = getCachedKey();
        Cipher aes = Cipher.getInstance(aesEcbCipherTransform);
        aes.init(Cipher.DECRYPT_MODE, key);
        return aes.doFinal(data);
    }

    public synchronized static byte[] decryptBytesWithKey(byte[] data, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aes = Cipher.getInstance(aesEcbCipherTransform);
        aes.init(Cipher.DECRYPT_MODE, key);
        return aes.doFinal(data);
    }

    /**
     * 16 random bytes encode to 24 Base64 characters ending in "==".
     */
    public synchronized static String generateRandomString() throws UnsupportedEncodingException {
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[keySizeBits / Byte.SIZE];
        random.nextBytes(randomBytes);
        byte[] encoded = Base64.encode(randomBytes);
        return new String(encoded, utf8Charset);
    }

    /**
     * Reverses encryptStringWithCachedKey, with the same password-unlock requirement through
     * decryptBytes.
     */
    public synchronized static String decryptStringWithCachedKey(String message) throws Exception {
        byte[] data = Base64.decode(message);
        byte[] decrypted = decryptBytes(data);
        return new String(decrypted, utf8Charset);
    }

    /**
     * Removes only the flag and the key, without checkInitialized. The next loadSymmetricKey finds
     * "0" and generates a new key, while the password hash and cachedKey are left untouched.
     */
    public static void clearStoredKey() {
        AppPreferences prefs = AppPreferences.get(appContext);
        SharedPreferences.Editor editor = prefs.getEditor();
        editor.remove(symKeyEncryptedKey);
        editor.remove(symKeyStorageKey);
        editor.commit();
    }

    /**
     * Fails on a wrong or null password through unlockWithPassword, then stores the same key
     * unwrapped with the flag false. unlockWithPassword then rejects every call because no
     * password is marked as set.
     */
    private static void removeEncryption(String oldPassword) throws Exception {
        unlockWithPassword(oldPassword);

        SecretKey symKey = loadSymmetricKey(oldPassword);
        byte[] data = symKey.getEncoded();
        byte[] symKeyEncoded = Base64.encode(data);
        String symKeyData = new String(symKeyEncoded, utf8Charset);

        AppPreferences prefs = AppPreferences.get(appContext);
        SharedPreferences.Editor editor = prefs.getEditor();
        editor.putBoolean(symKeyEncryptedKey, false);
        editor.putString(symKeyStorageKey, symKeyData);
        editor.commit();
    }

    /**
     * Builds its string from ANDROID_ID through Secmail.getInstance()'s content resolver, not
     * appContext. A null ID is appended as the text "null".
     */
    public static String getDeviceSecret(){
        StringBuilder sb = new StringBuilder();
        sb.append("secmail~");
        String imei = Settings.Secure.getString(Secmail.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        sb.append(imei);
        sb.append("~360");
        return sb.toString();
    }

    private static SecretKey deriveKeyFromPassword(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] data = input.getBytes(utf8Charset);
        MessageDigest md = MessageDigest.getInstance(sha1Algorithm);
        byte[] keyData = md.digest(data);
        // A SHA-1 digest is 20 bytes, and only its first 16 bytes are kept as the AES-128 key.
        keyData = Arrays.copyOf(keyData, keySizeBits / Byte.SIZE);
        return new SecretKeySpec(keyData, aesAlgorithm);
    }

    /**
     * The key depends only on ANDROID_ID, so values encrypted with a null key decrypt only where
     * that ID is the same. The MD5 digest is exactly 16 bytes and is used as the key without
     * truncation.
     */
    private static SecretKey deriveDeviceKey() throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        sb.append("secmail");
        String imei = Settings.Secure.getString(Secmail.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        sb.append(imei);
        sb.append("360");
        byte[] data = sb.toString().getBytes();

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] keyData = md.digest(data);
        return new SecretKeySpec(keyData, aesAlgorithm);
    }

    /**
     * A password is needed only when the stored key is wrapped; otherwise it is ignored. A wrong
     * password makes the unwrap fail and the cipher exception propagates.
     */
    private static SecretKey loadSymmetricKey(String password) throws Exception {
        checkInitialized();

        AppPreferences prefs = AppPreferences.get(appContext);
        String keyData = prefs.getString(symKeyStorageKey, "0");
        SecretKey result = null;
        // "0" marks a missing key, so a fresh 16-byte key is generated and stored unwrapped with
        // the flag false.
        if (keyData.equals("0")) {
            SharedPreferences.Editor editor = prefs.getEditor();
            KeyGenerator keygen = KeyGenerator.getInstance(aesAlgorithm);
            keygen.init(keySizeBits, new SecureRandom());
            result = keygen.generateKey();
            byte[] data = result.getEncoded();
            byte[] symKeyEncoded = Base64.encode(data);
            keyData = new String(symKeyEncoded, utf8Charset);
            editor.putString(symKeyStorageKey, keyData);
            editor.putBoolean(symKeyEncryptedKey, false);
            editor.commit();
        }
        // Read after the possible generation above, so a freshly generated key always takes the
        // unencrypted branch and reuses result.
        boolean encrypted = prefs.getBoolean(symKeyEncryptedKey, false);
        if (!encrypted) {
            if (result == null) {
                byte[] data = Base64.decode(keyData.getBytes(utf8Charset));
                result = new SecretKeySpec(data, aesAlgorithm);
            }
        } else {
            if (!encrypted || password != null) {
                SecretKey passKey = deriveKeyFromPassword(password);
                byte[] data = Base64.decode(keyData.getBytes(utf8Charset));
                Cipher cipher = Cipher.getInstance(aesEcbCipherTransform);
                cipher.init(Cipher.DECRYPT_MODE, passKey);
                byte[] unwrappedKey = cipher.doFinal(data);
                result = new SecretKeySpec(unwrappedKey, aesAlgorithm);
            } else {
                throw new Exception("symmetric key is encrypted, password should not be null");
            }
        }

        return result;
    }

    /**
     * Only encryptBytes and decryptBytes call this, and both are synchronized on the class. It
     * loads lazily, and only while no password is set.
     */
    private static SecretKey getCachedKey() throws Exception {
        SecretKey key = cachedKey;
        if (key == null) {
            boolean encrypted = isEncrypted();
            if (encrypted) {
                throw new Exception("password unverified");
            }
            key = loadSymmetricKey(null);
            cachedKey = key;
        }

        return key;
    }

    private static void checkInitialized() throws Exception {
        if (appContext == null) {
            throw new Exception("Class 'LocalSecurity' need init");
        }
    }
}
