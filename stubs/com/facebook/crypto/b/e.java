/*
 * Stand-in for Facebook Conceal's obfuscated shared-preferences key chain (com.facebook.crypto.b.e),
 * part of a library that cannot load on the JVM. It keeps one random 128-bit AES key, Base64 encoded,
 * in the app's "crypto" shared preferences and creates it on first use.
 */
package com.facebook.crypto.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class e {

    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    private static final int KEY_LENGTH = 16;

    private final SharedPreferences prefs;
    private byte[] key;

    public e(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized byte[] cipherKey() {
        if (key == null) {
            String stored = prefs.getString(CIPHER_KEY, null);
            if (stored != null) {
                key = Base64.decode(stored, Base64.DEFAULT);
            } else {
                key = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(key);
                prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.DEFAULT)).commit();
            }
        }
        return key;
    }
}
