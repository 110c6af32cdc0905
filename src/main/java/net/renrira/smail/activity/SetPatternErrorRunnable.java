/*
 * Posted to the UI thread by SetPatternTask when saving credentials throws; shows a short toast
 * whose text embeds the exception's message, printed as null when there is none.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ToastHelper;

class SetPatternErrorRunnable implements Runnable {
    final Exception exception;
    final SetPatternTask task;

    SetPatternErrorRunnable(SetPatternTask setpatterntask, Exception exception) {
        this.task = setpatterntask;
        this.exception = exception;
    }

    public void run() {
        ToastHelper.getInstance(this.task.activity).showShortToast("设置手势密码出错（" + this.exception.getMessage() + "）");
    }
}
