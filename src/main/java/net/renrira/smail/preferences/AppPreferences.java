/*
 * Wraps the app's default SharedPreferences. get builds a new wrapper on every call, reads pass
 * the key and default straight through, and writes go through an editor the caller obtains and
 * must commit or apply itself.
 */
package net.renrira.smail.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide settings that belong to no account (local key material), kept in the app's default
 * shared preferences.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences get(Context context) {
        return new AppPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Changes made on the returned editor take effect only once the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }
}
