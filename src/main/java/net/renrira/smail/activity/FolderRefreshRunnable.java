/*
 * When run, refreshes the activity held by the given message list holder.
 */
package net.renrira.smail.activity;

class FolderRefreshRunnable implements Runnable {
  final MessageListHolder owner;

  FolderRefreshRunnable(MessageListHolder owner) {
    this.owner = owner;
  }

  @Override public void run() {
    owner.activity.refresh();
  }
}
