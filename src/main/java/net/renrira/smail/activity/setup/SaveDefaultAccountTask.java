/*
 * Writes the first string argument under the key defaultAccount in the private preferences file
 * named SP. commit blocks until the write finishes, and it runs in doInBackground on a worker
 * thread. Executing the task with no argument throws ArrayIndexOutOfBoundsException.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Stores the given account as the default account.
 */
class SaveDefaultAccountTask extends AsyncTask<String, Void, Void> {
    final AccountSetupApplyingCertificate activity;

    SaveDefaultAccountTask(AccountSetupApplyingCertificate accountSetupApplyingCertificate) {
        activity = accountSetupApplyingCertificate;
    }

    @Override
    protected Void doInBackground(String... params) {
        SharedPreferences prefs = activity.getSharedPreferences("SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("defaultAccount", params[0]);
        edit.commit();
        return null;
    }
}
