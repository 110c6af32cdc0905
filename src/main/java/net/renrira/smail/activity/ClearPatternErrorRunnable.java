/*
 * Posted to the UI thread by ClearPatternTask when setting credentials throws; shows a short toast
 * whose text embeds the exception's message, printed as null when there is none.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ToastHelper;

class ClearPatternErrorRunnable implements Runnable {
    final Exception exception;
    final ClearPatternTask task;

    ClearPatternErrorRunnable(ClearPatternTask clearpatterntask, Exception exception) {
        this.task = clearpatterntask;
        this.exception = exception;
    }

    public void run() {
        ToastHelper.getInstance(this.task.activity).showShortToast("清除手势密码出错（" + this.exception.getMessage() + "）");
    }
}
