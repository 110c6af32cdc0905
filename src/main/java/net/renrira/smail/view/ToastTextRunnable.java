/*
 * Shows a short toast with the given text, first cancelling the handler's previous toast so only
 * the newest is on screen, and keeps the new one for the next call.
 */
package net.renrira.smail.view;

import android.content.Context;

class ToastTextRunnable implements Runnable {
    final ProgressHandler handler;
    final Context context;
    final String text;

    ToastTextRunnable(ProgressHandler handler, Context context, String text) {
        this.handler = handler;
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        if(handler.toast != null) {
            handler.toast.cancel();
        }
        handler.toast = ToastHelper.getInstance(context).showShortToast(text);
    }
}
