/*
 * Shows one toast for the message handler. It cancels the handler's previous toast first, so
 * toasts replace each other instead of queueing, and stores the new toast for the next run to
 * cancel.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ToastHelper;

class ToastRunnable implements Runnable {
  final MessageHandler handler;
  final MessageListBySubject activity;
  final String message;

  ToastRunnable(MessageHandler handler, MessageListBySubject activity, String message) {
    this.handler = handler;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public void run() {
    if (handler.toast != null)
      handler.toast.cancel();
    handler.toast = ToastHelper.getInstance(activity).showShortToast(message);
  }
}
