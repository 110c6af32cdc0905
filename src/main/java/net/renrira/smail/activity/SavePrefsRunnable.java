/*
 * Writes the global Secmail settings into the account manager's shared preferences. apply saves
 * asynchronously, so run returns before the data is written to disk.
 */
package net.renrira.smail.activity;

import android.content.SharedPreferences;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;

class SavePrefsRunnable implements Runnable {
  final AppStart activity;

  SavePrefsRunnable(AppStart activity) {
    this.activity = activity;
  }

  @Override public void run() {
    AccountManager prefs = AccountManager.getInstance(activity);
    SharedPreferences.Editor editor = prefs.getPreferences().edit();
    Secmail.save(editor);
    editor.apply();
  }
}
