/*
 * Clears the lock pattern view on any message, whatever its what value. It holds the LockActivity
 * through a WeakReference, so queued messages do not keep the activity reachable, and once the
 * activity is collected messages are ignored.
 */
package net.renrira.smail.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class LockHandler extends Handler {
    private WeakReference<LockActivity> activityRef;

    public LockHandler(LockActivity activity) {
        activityRef = new WeakReference<LockActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        LockActivity activity = activityRef.get();
        if (activity != null) {
            activity.lockPatternView.clearPattern();
        }
    }
}
