/*
 * Records the current time, in milliseconds since the epoch, as the last update-check time and
 * writes Secmail's settings to the shared preferences.
 */
package net.renrira.smail.activity.setup;

import android.content.SharedPreferences;

import java.util.Date;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;

/**
 * AppAboutActivity - created anonymously
 */
class SaveCheckTimeRunnable implements Runnable {
    final AppAboutActivity activity;

    SaveCheckTimeRunnable(AppAboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Secmail.setLastUpdateCheckTime(new Date().getTime());
        // 存入持久化存储
        SharedPreferences.Editor editor = AccountManager.getInstance(activity).getPreferences().edit();
        Secmail.save(editor);
        // commit writes synchronously, so the thread running this waits until the write completes.
        editor.commit();
    }
}
