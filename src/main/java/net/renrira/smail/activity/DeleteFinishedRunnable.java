/*
 * Runs after a deletion is reported and reloads the message list's cursor through the listener's
 * activity.
 */
package net.renrira.smail.activity;

class DeleteFinishedRunnable implements Runnable {
  final MessageStatusListener listener;

  DeleteFinishedRunnable(MessageStatusListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.activity.refreshCursor();
  }
}
