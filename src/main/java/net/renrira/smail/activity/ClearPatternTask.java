/*
 * Calls AppLock.setCredentials with the given password and a null second value, then uses
 * runOnUiThread to show a success or error toast. Any exception, runtime ones included, is printed
 * and routed to the error toast.
 */
package net.renrira.smail.activity;

import net.renrira.smail.crypto.AppLock;

class ClearPatternTask implements Runnable {
    final LockActivity activity;
    final String password;

    ClearPatternTask(LockActivity lockactivity, String s) {
        this.activity = lockactivity;
        this.password = s;
    }

    public void run() {
        try {
            AppLock.setCredentials(this.password, null);
            this.activity.runOnUiThread(new ClearPatternSuccessRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.runOnUiThread(new ClearPatternErrorRunnable(this, e));
        }
    }
}
