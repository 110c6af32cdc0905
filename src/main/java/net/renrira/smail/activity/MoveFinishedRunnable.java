/*
 * Runs after a move is reported and reloads the message list's cursor through the listener's
 * activity.
 */
package net.renrira.smail.activity;

class MoveFinishedRunnable implements Runnable {
  final MessageStatusListener listener;

  MoveFinishedRunnable(MessageStatusListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.activity.refreshCursor();
  }
}
