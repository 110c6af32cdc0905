/*
 * Posted to the UI thread by SetPatternTask after the credentials are saved, to show a short
 * confirmation toast.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ToastHelper;

class SetPatternSuccessRunnable implements Runnable {
    final SetPatternTask task;

    SetPatternSuccessRunnable(SetPatternTask setpatterntask) {
        this.task = setpatterntask;
    }

    public void run() {
        ToastHelper.getInstance(this.task.activity).showShortToast("设置手势密码成功");
    }
}
