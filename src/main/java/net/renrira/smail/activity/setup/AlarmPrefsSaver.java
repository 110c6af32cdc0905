/*
 * Runnable that writes the global Secmail settings into the account manager's shared preferences.
 * It opens an editor, lets Secmail.save fill it, and commits before run returns.
 */
package net.renrira.smail.activity.setup;

import android.content.SharedPreferences;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;

/**
 * Saves the global settings to the shared preferences.
 */
class AlarmPrefsSaver implements Runnable {
    final MailAlarmSetupActivity activity;

    AlarmPrefsSaver(MailAlarmSetupActivity mailAlarmSetupActivity) {
        activity = mailAlarmSetupActivity;
    }

    @Override
    public void run() {
        SharedPreferences.Editor prefsEditor = AccountManager.getInstance(activity).getPreferences().edit();
        Secmail.save(prefsEditor);
        // commit writes synchronously and returns only when the preferences are stored, so the
        // call blocks the thread that runs this Runnable.
        prefsEditor.commit();
    }
}
