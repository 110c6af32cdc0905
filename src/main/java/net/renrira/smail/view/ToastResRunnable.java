/*
 * Shows a short toast from a string resource, first cancelling the handler's previous toast so
 * only the newest is on screen, and keeps the new one for the next call.
 */
package net.renrira.smail.view;

import android.content.Context;

class ToastResRunnable implements Runnable {
    final ProgressHandler handler;
    final Context context;
    final int resId;

    ToastResRunnable(ProgressHandler handler, Context context, int resId) {
        this.handler = handler;
        this.context = context;
        this.resId = resId;
    }

    @Override
    public void run() {
        if(handler.toast != null) {
            handler.toast.cancel();
        }
        handler.toast = ToastHelper.getInstance(context).showShortToastResId(resId);
    }
}
