/*
 * Shows toasts for the message screen. showToast posts a ToastRunnable, which cancels the toast
 * stored in the toast field before showing a new one. The activity is held weakly, so once it has
 * been collected, showToast drops the message.
 */
package net.renrira.smail.activity;

import android.os.Handler;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class MessageHandler extends Handler {
  Toast toast;

  private final WeakReference<MessageListBySubject>
      activityRef;

  public MessageHandler(MessageListBySubject activity) {
    this.activityRef = new WeakReference<MessageListBySubject>(
        activity);
  }

  final void showToast(String message, int duration) {
    MessageListBySubject activity = activityRef.get();
    if (activity == null)
      return;
    post(new ToastRunnable(this, activity, message));
  }
}
