/*
 * Saves the LockActivity's setupPattern and firstDraft through AppLock.setCredentials, then posts
 * a success or error toast to the UI thread. The finally block finishes the activity whether or
 * not the save succeeded.
 */
package net.renrira.smail.activity;

import net.renrira.smail.crypto.AppLock;

class SetPatternTask implements Runnable {
    final LockActivity activity;

    SetPatternTask(LockActivity lockactivity) {
        this.activity = lockactivity;
    }

    public void run() {
        try {
            AppLock.setCredentials(this.activity.setupPattern, this.activity.firstDraft);
            this.activity.runOnUiThread(new SetPatternSuccessRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.runOnUiThread(new SetPatternErrorRunnable(this, e));
        } finally {
            this.activity.finish();
        }
    }
}
