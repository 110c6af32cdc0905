/*
 * Posted to the UI thread by ClearPatternTask after AppLock.setCredentials returns normally, to
 * show a short confirmation toast.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ToastHelper;

class ClearPatternSuccessRunnable implements Runnable {
    final ClearPatternTask task;

    ClearPatternSuccessRunnable(ClearPatternTask clearpatterntask) {
        this.task = clearpatterntask;
    }

    public void run() {
        ToastHelper.getInstance(this.task.activity).showShortToast("清除手势密码成功");
    }
}
